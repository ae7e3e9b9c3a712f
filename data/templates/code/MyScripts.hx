package scripts;

{YOUR_CLASSES}

class MyScripts
{
	public static function main()
	{
	}
}
