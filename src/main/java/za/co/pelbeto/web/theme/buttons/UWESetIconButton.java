/*
 * Regular-variant, fixed-width icon named mail-forward, set up entirely in the constructor; no
 * family is set here.
 */
package za.co.pelbeto.web.theme.buttons;

import com.jwebmp.plugins.fontawesome5.options.IconVariant;
import com.jwebmp.webawesome.components.icon.WaIcon;

public class UWESetIconButton
		extends WaIcon<UWESetIconButton>
{
	public UWESetIconButton()
	{
		setVariant(IconVariant.Regular);
		setName("mail-forward");
		setFixedWidth(true);
	}
}
