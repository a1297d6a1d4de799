/*
 * Stand-in for JSPF (net.xeoh.plugins), the plug-in framework that loads the host's plug-ins, which no
 * registry serves: only what this project uses.
 */
package net.xeoh.plugins.base.annotations.events;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method called once the plug-in is created; one that returns false disables the plug-in.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Init {}
