// Small replacement for this project of the android-spinnerwheel library (com.spinnerwheel): the listener told
// each time a wheel's current item changes.
package com.spinnerwheel;

public interface OnWheelChangedListener {

	/** El elemento actual de la rueda paso de valorAnterior a valorNuevo */
	void onChanged(AbstractWheel rueda, int valorAnterior, int valorNuevo);
}
