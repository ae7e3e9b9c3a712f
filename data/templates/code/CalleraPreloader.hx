package scripts;

import openfl.display.Sprite;
import openfl.events.Event;
import openfl.Lib;

class CalleraPreloader extends Sprite
{
	private var gameScale:Float = 1;
	private var adCode:String = "";
	private var adKey:String = "";
	private var bar:Sprite;

	private var backgroundColor:Int = {backgroundColor};
	private var barColor:Int = {barColor};
	private var barBackgroundColor:Int = {barBackgroundColor};
	private var borderColor:Int = {borderColor};
	private var borderThickness:Float = 0;
	private var barWidth:Float = 0;
	private var barHeight:Float = 0;
	private var authorURL:String = {authorURL};
	private var siteLock:Bool = {siteLock};
	private var lockURL:String = {lockURL};
	private var siteLocked:Bool = {SITE_LOCKED};
	private var lockedTo:String = "{LOCK_URL}";
	private var wall:Bool = {WALL};
	private var url:String = "{URL}";
	private var usePreloader:Bool = {PRELOADER};
	private var useBackgroundImage:Bool = {BACKGROUND_IMAGE};
	private var postLoad:Int = {postLoad};

	public function new()
	{
		super();
		borderThickness = {borderThickness};
		barWidth = {barWidth};
		barHeight = {barHeight};
		{CUSTOM}
		bar = new Sprite();
		bar.x = {barX} + {barOffsetX};
		bar.y = {barY} + {barOffsetY};
		addChild(bar);
	}

	public function getWidth():Float
	{
		return {WIDTH};
	}

	public function getHeight():Float
	{
		return {HEIGHT};
	}

	public function onUpdate(bytesLoaded:Int, bytesTotal:Int):Void
	{
		var p:Float = bytesTotal > 0 ? bytesLoaded / bytesTotal : 0;
		bar.graphics.clear();
		bar.graphics.beginFill(barBackgroundColor);
		bar.graphics.drawRect(0, 0, barWidth, barHeight);
		bar.graphics.beginFill(barColor);
		bar.graphics.drawRect(0, 0, barWidth * p, barHeight);
		bar.graphics.endFill();
	}

	public function onLoaded():Void
	{
		dispatchEvent(new Event(Event.COMPLETE));
	}

{CUSTOM_IMPL}
}
