	private function showCPM():Void
	{
		adCode = "{CODE}";
	}
