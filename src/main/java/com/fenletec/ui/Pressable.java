package com.fenletec.ui;

/**
 * Интерфейс объектов, которые могут отменить событие нажатия на кнопку.
 */
public interface Pressable {
    /**
     * Объект отменяет нажатие на кнопку.
     * @param _status  Флаг события отмены.
     */
    void cancelPress( boolean _status );
}
