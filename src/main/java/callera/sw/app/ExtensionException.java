package callera.sw.app;

import callera.sw.ext.BaseExtension;

/**
 * Wraps a failure thrown by an extension's code, naming the extension.
 */
public class ExtensionException extends RuntimeException
{
	private final BaseExtension extension;

	public ExtensionException(BaseExtension extension, Throwable cause)
	{
		super("Extension " + (extension == null ? "?" : extension.getClass().getName()) + " failed: " + cause, cause);
		this.extension = extension;
	}

	public BaseExtension getExtension()
	{
		return extension;
	}
}
