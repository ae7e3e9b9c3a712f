// Stand-in for the callera-cppia library's host program: it runs the .cppia script named on its command line.
class CppiaHost
{
	public static function main()
	{
		cpp.cppia.Host.runFile(Sys.args()[0]);
	}
}
