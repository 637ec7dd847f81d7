package za.co.pelbeto.web.theme.buttons;

import com.jwebmp.core.base.angular.modules.services.angular.AngularRoutingModule;
import com.jwebmp.webawesome.components.Variant;
import com.jwebmp.webawesome.components.button.Appearance;
import com.jwebmp.webawesome.components.button.WaButton;

import java.util.Map;

import za.co.pelbeto.web.theme.Icon;

public class UWEButtonSave
		extends WaButton<UWEButtonSave>
{
	public UWEButtonSave()
	{
		setVariant(Variant.Success);
		setAppearance(Appearance.Accent_Outlined);
		setText("Save");
		// Icon supplies the JellyDuo defaults and a 16px size for the prefix.
		setPrefix(new Icon().setName("arrow-right"));
		addAttribute("color", "primary");
	}

	public UWEButtonSave(String text)
	{
		this();
		// Replaces the default "Save" text set by the no-argument constructor.
		setText(text);
	}

	/**
	 * Wires this button to navigate to the given route.
	 *
	 * @param route the target route
	 * @return this button
	 */
	public UWEButtonSave route(String route)
	{
		// Navigates with an empty parameter string.
		AngularRoutingModule.applyRoute(this, route, "");
		return this;
	}

	/**
	 * Wires this button to navigate to the given route.
	 *
	 * @param route the target route
	 * @param params route parameters; currently ignored
	 * @return this button
	 */
	public UWEButtonSave route(String route, Map<String, String> params)
	{
		// The params map is not passed on, and only the route is applied.
		route(route);
		return this;
	}
}
