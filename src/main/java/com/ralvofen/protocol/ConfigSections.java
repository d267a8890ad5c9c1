package com.ralvofen.protocol;

/**
 * Section numbers, each sent as the single payload byte of configRead.
 */
public final class ConfigSections {
	// Конфигурация устройства разбита на секции.
	// Каждая секция отвечает за хранение определенной группы настроечных параметров.
	
	public final static byte DeviceIdentity 			= 1; 	// Секция с информацией об устройстве
}
