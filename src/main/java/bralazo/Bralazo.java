/*
 * Reads the command-line flags to decide what to start. -version prints the tool's identification
 * text and exits. Otherwise -viewer opens the viewer window, and without it the phase window
 * opens. In both cases the full argument array is passed on unchanged.
 */
package bralazo;

import bralazo.logmanager.PhaseWindow;
import bralazo.viewer.ViewerWindow;

public class Bralazo 
{
	private static final String toolName = "Bralazo ";
	private static final String version  = "1.0 (WODA 2008)";
	private static final String copyright= "Copyright (C) 2003-2008, Example Author and Sample Writer. All Right Reserved.";
	private static final String contact  = "http://tool.example/bralazo/";
	public static void main(String[] args) 
	{
		boolean execViewer=false;
		
		// Flags match case-insensitively, and -version exits at once even when -viewer comes
		// earlier.
		for(int i=0;i<args.length;i++){
			if (args[i].equalsIgnoreCase("-version")){
				printVersion();
				System.exit(0);
			}
			else if (args[i].equalsIgnoreCase("-viewer")) 
				execViewer = true;
		}

		if (execViewer)
			ViewerWindow.main(args);
		else 
			PhaseWindow.main(args);
	}
	public static void printVersion(){
		System.out.print(toolName);
		System.out.println(version);
		System.out.println(copyright);
		System.out.println(contact);
	}
}
