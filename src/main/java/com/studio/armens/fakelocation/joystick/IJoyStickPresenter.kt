/*
 * Receives the joystick's arrow, set-location and close actions, one method per button.
 */
package com.studio.armens.fakelocation.joystick

interface IJoyStickPresenter {
    fun onArrowUpClick()
    fun onArrowDownClick()
    fun onArrowLeftClick()
    fun onArrowRightClick()
    fun onSetLocationClick()
    fun onCloseClick()
}
