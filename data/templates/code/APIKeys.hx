package com.callera;

class APIKeys
{
	public static var adwhirlCode:String = "{ADWHIRL}";
	public static var adwhirlCode1:String = "{ADWHIRL1}";
	public static var iosAdwhirlCode:String = "{IOSADWHIRL}";
	public static var iosAdwhirlCode1:String = "{IOSADWHIRL1}";
	public static var cpmstarID:String = "{CPMSTAR}";
	public static var newgroundsID:String = "{NEWGROUNDS}";
	public static var newgroundsKey:String = "{NEWGROUNDS2}";
	public static var androidPublicKey:String = "{ANDROID_PUBLIC_KEY}";
}
