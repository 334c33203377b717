package com.valbeza.JExpress;

/**
 * Constants shared by the JExpress classes; the updater reads none of its own yet.
 */
public interface JExpressConstants
{
}
