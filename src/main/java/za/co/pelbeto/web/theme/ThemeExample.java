/*
 * Entry point that builds four theme components and writes each to standard output through
 * println, which calls the component's toString.
 */
package za.co.pelbeto.web.theme;

import za.co.pelbeto.web.theme.buttons.UWEButtonSave;
import za.co.pelbeto.web.theme.callouts.UWEError;
import za.co.pelbeto.web.theme.components.SkeletonOr;

/**
 * Example: builds a save button, an error callout, a dialog and a skeleton of the theme and prints
 * their HTML.
 */
public class ThemeExample
{
	public static void main(String[] args)
	{
		System.out.println(new UWEButtonSave().route("farms"));
		System.out.println(new UWEError().setText("Grader 3 did not answer."));
		// UWEDialog and Icon are not imported, so they resolve from this package.
		System.out.println(new UWEDialog<>().addAttribute("label", "Close the session?"));
		System.out.println(new SkeletonOr("farm", new Icon("spinner")));
	}
}
