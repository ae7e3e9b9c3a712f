	private function showCustom():Void
	{
		var loader = new openfl.display.Loader();
		loader.x = {SWFX};
		loader.y = {SWFY};
		loader.width = {SWFWIDTH};
		loader.height = {SWFHEIGHT};
		loader.load(new openfl.net.URLRequest("preloader.swf"));
		addChild(loader);
	}
