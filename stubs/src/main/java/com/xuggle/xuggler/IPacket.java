/*
 * Stand-in for Xuggler (com.xuggle.xuggler), which no registry serves: only what this project uses,
 * a type argument.
 */
package com.xuggle.xuggler;

/**
 * A packet of encoded media.
 */
public interface IPacket {}
