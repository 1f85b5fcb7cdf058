// Stand-in for SuperToasts 2.0 (com.github.johnpersano:supertoasts): com.github.johnpersano.supertoasts.library.Style.
package com.github.johnpersano.supertoasts.library;

/** The default look; the toasts take their colour and timing from their own setters. */
public class Style {}
