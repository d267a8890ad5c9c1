/*
 * Builds outgoing request messages. Each static method wraps one opcode from Instructions, plus an
 * optional payload, in an Instruction and returns its ToBytes result. The methods share no state.
 */
package com.ralvofen.protocol;

import com.ralvofen.system.ByteArray;

public class RalvofenProtocol {
    
    // Basic operations
    
    public static byte[] acknowledge() {
    	return new Instruction(Instructions.Acknowledge.Ask).ToBytes();
    }
    
    // Configuration operations

    public static byte[] configRead(byte section) {
    	// The payload is the single section byte, such as ConfigSections.DeviceIdentity.
    	return new Instruction(Instructions.Config.Read, new byte[] { section }).ToBytes();
    }

    // Device operations

    public static byte[] hello(String nonce) {
    	// The nonce string is turned into the payload by ByteArray.fromIA5String.
    	return new Instruction(Instructions.Device.Hello, ByteArray.fromIA5String(nonce)).ToBytes();
    }

    public static byte[] authenticate(String hash) {
    	// Same encoding as hello, with the hash string as the payload.
    	return new Instruction(Instructions.Device.Authenticate, ByteArray.fromIA5String(hash)).ToBytes();
    }

    public static byte[] firmwareVersion() {
    	return new Instruction(Instructions.Device.FirmwareVersion).ToBytes();
    }

    // File operations
    
    public static byte[] fileCreate(byte[] data) {
    	// The caller's array is the whole payload; fileWrite below adds nothing to it either.
    	return new Instruction(Instructions.File.Create, data).ToBytes();
    }

    public static byte[] fileWrite(byte[] data) {
    	return new Instruction(Instructions.File.Write, data).ToBytes();
    }

    // SD File System

    public static byte[] sdUnarchivedFiles(int offset) {
    	// The payload is the offset encoded by fromUInt16, then one fixed 0x01 byte.
    	return new Instruction(Instructions.SDFileSystem.Directory, ByteArray.concat(ByteArray.fromUInt16(offset), new byte[] { 0x01  })).ToBytes();
    }

    public static byte[] sdFileRead(int id, int offset) {
    	// The id comes first, then the offset, each encoded by fromUInt16.
    	return new Instruction(Instructions.SDFileSystem.Read, ByteArray.concat(ByteArray.fromUInt16(id), ByteArray.fromUInt16(offset))).ToBytes();
    }	

    public static byte[] sdFileArchived(int id, boolean archived) {
    	// The flag byte is 0x01 when archived is true and 0x00 otherwise.
    	return new Instruction(Instructions.SDFileSystem.Status, ByteArray.concat(ByteArray.fromUInt16(id), new byte[] { archived ? (byte)0x01 : (byte)0x00 })).ToBytes();
    }	
}
