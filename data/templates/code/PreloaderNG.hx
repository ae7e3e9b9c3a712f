	private function showNewgrounds():Void
	{
		adCode = "{CODE}";
		adKey = "{KEY}";
	}
