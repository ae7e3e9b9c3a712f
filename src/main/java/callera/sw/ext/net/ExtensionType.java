package callera.sw.ext.net;

import callera.sw.ext.ExtensionDependency;

/**
 * Toolset extensions (jars that extend this program) and engine extensions (Haxe code that games
 * use).
 */
public enum ExtensionType
{
	TOOLSET,
	ENGINE;

	public ExtensionDependency.Type toExtensionDependencyType()
	{
		return this == TOOLSET ? ExtensionDependency.Type.TOOLSET : ExtensionDependency.Type.ENGINE;
	}
}
