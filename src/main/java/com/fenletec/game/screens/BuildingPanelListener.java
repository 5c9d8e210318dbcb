package com.fenletec.game.screens;

/**
 * Marker interface of the building panel
 */

public interface BuildingPanelListener
{
}
