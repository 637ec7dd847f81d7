/*
 * Regular-variant, fixed-width icon named plus-square, set up entirely in the constructor; no
 * family is set here.
 */
package za.co.pelbeto.web.theme.buttons;

import com.jwebmp.plugins.fontawesome5.options.IconVariant;
import com.jwebmp.webawesome.components.icon.WaIcon;

public class UWEAddIconButton
		extends WaIcon<UWEAddIconButton>
{
	public UWEAddIconButton()
	{
		setVariant(IconVariant.Regular);
		setName("plus-square");
		setFixedWidth(true);
	}
}
