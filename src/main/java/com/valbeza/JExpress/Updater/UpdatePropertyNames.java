package com.valbeza.JExpress.Updater;

/**
 * Names of the update properties; the panels read them by their plain names.
 */
public interface UpdatePropertyNames
{
}
