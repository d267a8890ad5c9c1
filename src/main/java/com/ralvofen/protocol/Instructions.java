package com.ralvofen.protocol;

/**
 * Instruction codes, each used as the opcode of one message built in RalvofenProtocol.
 */
public final class Instructions {
	public static class Acknowledge {
		/**
		 * The (byte) casts are required because every code here is above 0x7F and does not fit a
		 * signed byte literal.
		 */
		static public final byte OK 		= (byte)0xA0; 	// Успешное выполнение команды, результат содержится в сообщении
		static public final byte Error 		= (byte)0xAE; 	// Ошибка выполнения команды, код ошибки содержится в сообщении
		/**
		 * Ask is the code sent by acknowledge(), without a payload.
		 */
		static public final byte Ask 		= (byte)0xAA; 	// Запрос отсутствующей инструкции
		static public final byte Failure 	= (byte)0xAF; 	// Неизвестная ошибка
	}
	
	public static class Config {
		static public final byte Read 		= (byte)0xCA; 	// Считывает раздел конфигурации, информация об устройстве, системные и расширеные настройки
	}
	
	public static class Device {
		static public final byte Hello 			= (byte)0xD3; 	// Запрашивает nonce устройства, устанавливается флаг соединения
		static public final byte Authenticate 	= (byte)0xD4; 	// Авторизация по паролю, устанавливается флаг аутентификации
		static public final byte FirmwareVersion= (byte)0xD0; 	// Вернуть основную версию микропрограммы устройства
	}
	
	public static class File {
		static public final byte Create 	= (byte)0xFC; 	// Создать файл на диске
		static public final byte Write 		= (byte)0xFD; 	// Записать блок данных в файл на диске
	}
	
	// SD File System
	
	public static class SDFileSystem {
		static public final byte Read 		= (byte)0x9A; 	// Чтение файла по номеру
		/**
		 * In sdUnarchivedFiles the payload ends with a constant flag byte 0x01.
		 */
		static public final byte Directory 	= (byte)0x9F; 	// Запрос списка файлов с SD карты
		/**
		 * The same code sets or clears the mark: the payload's last byte is 0x01 to mark and 0x00
		 * to clear.
		 */
		static public final byte Status 	= (byte)0x95; 	// Пометить файл как архивированный или наоборот
	}
}
