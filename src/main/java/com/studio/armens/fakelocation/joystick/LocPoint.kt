/*
 * Holds a latitude and longitude pair that callers can change in place.
 */
package com.studio.armens.fakelocation.joystick

class LocPoint(var latitude: Double, var longitude: Double)
