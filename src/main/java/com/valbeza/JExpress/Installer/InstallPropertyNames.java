package com.valbeza.JExpress.Installer;

/**
 * Names of the install properties; the updater reads none of them by constant.
 */
public interface InstallPropertyNames
{
}
