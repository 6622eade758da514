/*
 * Plain container that adds nothing to the behaviour inherited from AbstractWidget.
 */
package de.alvera.labyshim.client.gui.screen.widget.widgets;

import de.alvera.labyshim.client.gui.screen.widget.AbstractWidget;
import de.alvera.labyshim.client.gui.screen.widget.Widget;

public class DivWidget extends AbstractWidget<Widget> {


}
