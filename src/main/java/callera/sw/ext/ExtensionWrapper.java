package callera.sw.ext;

/**
 * An installed toolset extension: its manifest, whether the user enabled it, and the
 * running instance once the ExtensionManager has loaded it.
 */
public final class ExtensionWrapper
{
	private final ExtensionManifest manifest;
	private boolean enabled = true;
	private BaseExtension extension;

	public ExtensionWrapper(ExtensionManifest manifest)
	{
		this.manifest = manifest;
	}

	public ExtensionManifest getManifest()
	{
		return manifest;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	/**
	 * Null while not loaded, and always for a plain Java library.
	 */
	public BaseExtension getExtension()
	{
		return extension;
	}

	public void setExtension(BaseExtension extension)
	{
		this.extension = extension;

		if(extension != null)
		{
			extension.setWrapper(this);
		}
	}
}
