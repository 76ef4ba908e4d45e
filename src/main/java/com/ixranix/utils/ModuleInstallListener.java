/*
 * Callback pair through which DynamicModuleManager reports each install; the success case carries
 * the id given to installModule.
 */
package com.ixranix.utils;

/** Hears how an install through DynamicModuleManager ended. */
public interface ModuleInstallListener
{
	void installModuleFinishedOK(int id);

	void installModuleFinishedError();
}
