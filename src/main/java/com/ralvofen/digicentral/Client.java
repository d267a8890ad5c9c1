/*
 * Talks to a digiCentral server over a TCP socket: connect opens it, setSerialNumber logs in with
 * a hello and a challenge answer, and uploadFile streams an encrypted tachograph file in blocks.
 * Every command goes through send, which writes it and blocks until one framed reply is read,
 * checksum-checked and either returned as its data or turned into an exception. connect must come
 * first, since send uses its socket and context. setSerialNumber must precede uploadFile, which
 * derives its chunk keys from the connectedAt time the hello reply sets.
 */
package com.ralvofen.digicentral;

import android.content.Context;

import com.pelravia.cryptography.Data;
import com.pelravia.cryptography.Numeric;
import com.ralvofen.digifobprocompanion.R;
import com.ralvofen.digifobprocompanion.UploadNotification;
import com.ralvofen.files.TachographFile;
import com.ralvofen.protocol.Instruction;
import com.ralvofen.protocol.Instructions;
import com.ralvofen.protocol.Packet;
import com.ralvofen.protocol.RalvofenProtocol;
import com.ralvofen.system.ByteArray;
import com.ralvofen.system.RalvofenException;
import com.ralvofen.system.TimeReal;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Calendar;

public class Client
{
	private static final String TAG = "digiCentral Client";
	private static final boolean D = false;	
	private static final boolean E = true;
	private static final boolean I = false;
	/**
	 * Milliseconds, used both as the socket read timeout and as the reply deadline in send.
	 */
	private static int REQUEST_TIMEOUT = 10000;
	
	private Socket socket;	
	private int portNumber;
	private String hostname;
	private Context context;
	/**
	 * Server time from the hello reply; seeds both the login challenge and the per-chunk file
	 * keys.
	 */
	private TimeReal connectedAt;
	
	public Client()
	{
	}
	
	/**
	 * Keeps the context for later error messages; lookup and I/O failures both become a
	 * DigiCentralException with the connect-error text.
	 */
	public void connect(Context ctx, String strHost, int intPort) throws DigiCentralException
	{
		context = ctx;
		hostname = strHost;
		portNumber = intPort;
		
		try 
		{
			socket = new Socket(strHost, intPort);
			socket.setSoTimeout(REQUEST_TIMEOUT);
		}
		catch(UnknownHostException ex)
		{
			throw new DigiCentralException(ctx.getString(R.string.errDigiCentralConnect), ex);
		}
		catch(IOException ex)
		{
			throw new DigiCentralException(ctx.getString(R.string.errDigiCentralConnect), ex);
		}
	}

	public void disconnect()
	{						
		try 
		{
			// Close errors are ignored; socket is cleared only when it was open, so a second call
			// does nothing.
			if(socket != null && !socket.isClosed())
			{
				socket.close(); 
				socket = null;
			}
		} 
		catch (IOException ex) 
		{
		}
	}
	
	/**
	 * The reply data is dropped, but error replies and timeouts still throw from send.
	 */
	public void askAcknowledge() 
	throws RalvofenException, DigiCentralException
	{
		byte[] acknowledgeCommand = RalvofenProtocol.acknowledge();
		send(acknowledgeCommand);								
	}
	
	public void setSerialNumber(String serialNumber) 
	throws RalvofenException, DigiCentralException
	{						
		//HELLO
		byte[] helloCommand = RalvofenProtocol.hello(serialNumber);						
		byte[] helloCommandReply = send(helloCommand);
		
		// The reply data must start with a TimeReal; it is re-encoded so bytes 1 to 3 can be read
		// as a 24-bit key.
		connectedAt = ByteArray.toTimeReal(helloCommandReply, 0);
		byte[] connectedAtBytes = ByteArray.fromTimeReal(connectedAt);
		int key = ByteArray.toUInt24(connectedAtBytes, 1);
		// key % 256 stays below 1296 as Numeric.encrypt needs; a key whose low byte is 42 is
		// written as shortKey characters 1 and 6.
		int firstChallengeSN = key % 256;
		String challenge = Numeric.encrypt(key, firstChallengeSN);

		//AUTHENTICATION
		byte[] authenticateCommand = RalvofenProtocol.authenticate(challenge);						
		send(authenticateCommand);										
	}

	public void uploadFile(UploadNotification notification, File file, TimeReal from) 
	throws RalvofenException, DigiCentralException
	{
		// offset counts bytes read so far; lastOffsetChunked is where the pending block starts and
		// is sent with each write.
		int offset = 0;        
        // Must stay 256: Data.encrypt reads 256 input bytes and always returns 256, so a short
        // last read is padded with the buffer's zeros.
        int chunkSize = 256;
        int numberOfChunks = 4;
        int lastOffsetChunked = 0;
        int bytesRead = 0;
        int percentCompleted;

        FileInputStream fileInputStream = null;
		try 
		{
			TachographFile tachoFile = new TachographFile(file);
			int fileType = tachoFile.getFileType() & 0xFF;
			
			fileInputStream = new FileInputStream(file);
			
	        // The create command carries one type byte, the file length as 24 bits and the from
	        // time.
	        byte[] sizeInBytes3 = ByteArray.fromUInt24((int)file.length());
			byte[] fType = new byte[] {(byte)fileType};
			// Create-File-Command
			byte[] createFileBytes = RalvofenProtocol.fileCreate(
					ByteArray.concat(fType, sizeInBytes3, ByteArray.fromTimeReal(from)));
			
			// Create the file in the device
			send(createFileBytes);
			
			// Send the File through digiCentral
			while(true)
			{
				byte[] fileContent = new byte[0];

				while(true)
				{
	                byte[] buffer = new byte[chunkSize];

	                bytesRead = fileInputStream.read(buffer);
	                
	                if (bytesRead > 0)
	                {
                        // Each chunk's key is byte 3 of the encoded connection time XOR byte 1 of
                        // the encoded offset, so it depends on where the chunk starts.
                        byte key1 = (byte)(ByteArray.fromTimeReal(connectedAt)[3] ^ ByteArray.fromUInt24(offset)[1]);
                        fileContent = ByteArray.concat(fileContent, Data.encrypt(buffer, key1));
                        offset += bytesRead;

                        // Four chunks make a 1024-byte block; until offset is that far past
                        // lastOffsetChunked, only progress is reported.
                        if (offset - lastOffsetChunked != chunkSize * numberOfChunks)
                        {
                        	// Block not yet full, keep reading
                        	percentCompleted = (int)(((double)offset * 100) / file.length());
                        	notification.progress(percentCompleted);
                        	Thread.sleep(10);
                        	continue;
                        }
               		}

	            	// Reached when read returns -1 at end of file or once a block is full; an
	            	// empty block at end of file ends the upload.
	            	if (fileContent.length == 0)
	                {
	            		// Nothing left to send
	            		return;
                    }

	            	//Send what has been read.
	            	send(RalvofenProtocol.fileWrite(ByteArray.concat(ByteArray.fromUInt24(lastOffsetChunked), fileContent)));
                    
                    // For example 1024 of 2500 bytes gives 40.
                    percentCompleted = (int)(((double)offset * 100) / file.length());
                    
                    notification.progress(percentCompleted);
                    Thread.sleep(10);

	            	// For a 2500-byte file, blocks go out at 0 and 1024; the last 452 bytes are
	            	// read as 256 and 196, sent as 512 encrypted bytes at 2048, and the next pass
	            	// finds nothing and returns.
	            	lastOffsetChunked = offset;
	            	// Leaves the inner loop so the outer loop starts a new, empty block.
	            	break;
				}
			}
		} 
		catch (IOException ex)
		{
			// The upload fails; the stream is closed below.
			throw new DigiCentralException(context.getString(R.string.errDigiCentralSendError), ex);
		}
		catch(InterruptedException ex)
		{
			// The upload fails; the stream is closed below.
			throw new DigiCentralException(context.getString(R.string.errDigiCentralSendError), ex);
		}
		finally
		{
			// Runs on a normal return and on exceptions thrown by send alike.
			if(fileInputStream != null)
				try {
					fileInputStream.close();
				} catch (IOException e) { }
		}
				
	}
	
    public String getHostname() 
	{
		return hostname;
	}

	public int getPortNumber() 
	{
		return portNumber;
	}

	/**
	 * Reply frame: START tag, type byte, 2-byte data length, data, then a checksum byte.
	 */
	private byte[] send(byte[] command) 
    throws RalvofenException, DigiCentralException
    {
    	try
    	{
	        socket.getOutputStream().write(command);
	
	        Calendar now = Calendar.getInstance();
	        Calendar toSeconds = Calendar.getInstance();
	        toSeconds.add(Calendar.MILLISECOND, REQUEST_TIMEOUT);
	
	        // commandBufferIndex counts bytes collected; length stays 0 until the 4-byte header is
	        // in, then holds the full frame size.
	        int b, length = 0, commandBufferStart = 0, commandBufferIndex = 0;
	        byte[] commandBuffer = new byte[1024];
	
	        while (true)
	        {
	            // read blocks for at most REQUEST_TIMEOUT, set in connect, then throws
	            // SocketTimeoutException, an IOException that ends up as a send error.
	            b = socket.getInputStream().read();

	            if (b >= 0)
	            {
		            // Bytes before a START tag are discarded.
		            if (commandBufferIndex == 0)
		            {
		                // Reply tag
		                if (b == Instruction.START)
		                {
		                    commandBuffer[0] = (byte)b;
		                    commandBufferIndex = 1;
		                }
		            }
		            else if (length == 0)
		            {
		                commandBuffer[commandBufferIndex] = (byte)b;
		                commandBufferIndex++;
		
		                // A data length of 5 gives 1 + 1 + 2 + 5 + 1 = 10 bytes in all.
		                if (commandBufferIndex == 1 + 3)
		                {
		                	//1 for tag, 1 for reply type, 2 for data length, the data and 1 for checksum
		                    length = 1 + 1 + 2 + ByteArray.toUInt16(commandBuffer, commandBufferStart + 2) + 1;
		                }
		            }
		            else
		            {
		                commandBuffer[commandBufferIndex] = (byte)b;
		                commandBufferIndex++;
		
		                if (commandBufferIndex == commandBufferStart + length)
		                {
		                    //Full command received.
		                    byte[] reply = new byte[length];
		                    System.arraycopy(commandBuffer, 0, reply, 0, length);
		                    // A bad checksum fails the call instead of waiting for another frame.
		                    if (!Packet.CheckChecksum(reply))
		                    {
		                		String message = context.getString(R.string.errChecksumFailure);
								throw new RalvofenException(message);
		                    }
		                    else
		                    {
		                        //Reply with valid checksum
		                        byte type = commandBuffer[commandBufferStart + 1];

		                        if (type == Instructions.Acknowledge.OK)
		                        {
		                            //Data reply
		                            byte[] data = new byte[ByteArray.toUInt16(reply, 1 + 1)];
		                            System.arraycopy(reply, 1 + 1 + 2, data, 0, data.length);
		                            return data;
		                        }
		                        else if (type == Instructions.Acknowledge.Error)
		                        {	                        	
		                            //Error
		                            //1 for tag, 1 for reply type, 2 for data length, then 2 for the error code
		                        	int dataLength = ByteArray.toUInt16(reply, 2);
		                            // An error reply without code bytes is reported as code 00 00.
		                            if (dataLength == 0)
		                            {
		                            	String message = context.getString(R.string.errCommandError, "00 00");
										throw new RalvofenException(message);
		                            }
		                            else
		                            {
		                            	String hexString = ByteArray.toHexString(commandBuffer, commandBufferStart + 4, 2, " ");
										
										// Code D3 00 becomes a DigiCentralException so callers can
										// tell an unauthorised device apart; other codes travel as
										// their two bytes in a RalvofenException.
										if(hexString.equals("D3 00"))
										{
											String message = context.getString(R.string.errDeviceNotAuthorised);
			                            	throw new DigiCentralException(message);
										}
										else
										{										
											String message = context.getString(R.string.errCommandError, hexString);
			                            	throw new RalvofenException(message, ByteArray.subbyte(commandBuffer, commandBufferStart + 4, 2));
										}                                
		                            }
		                        }
		                        else
		                        {
		                        	String message = context.getString(R.string.errCommandReplyNotRecognised);
									throw new RalvofenException(message);
		                        }
		                    }
		                }
		            }
		            // The deadline is not checked while bytes keep arriving.
		            continue;
	            }
	            
	            // Nothing to read: wait until the timeout expires
	            now = Calendar.getInstance();
	
	            // Checked only when read returns -1 at end of stream; the deadline was fixed
	            // before the first byte, so it bounds the whole reply.
	            if (now.getTimeInMillis() > toSeconds.getTimeInMillis())
	            {
	            	String message = context.getString(R.string.errAcknowledgeTimeout);
					throw new RalvofenException(message, RalvofenException.TIMEOUT_ERROR_CODE);
	            }
	            Thread.sleep(10);
	        }
    	}
    	catch (IOException ex)
    	{
    		// Socket failures, read timeouts included, become a RalvofenException with the
    		// send-error text.
    		String message = context.getString(R.string.errDigiCentralSendError);
			throw new RalvofenException(message, ex);    		 
    	}
    	catch (InterruptedException ex)
    	{
    		String message = context.getString(R.string.errDigiCentralSendError);
			throw new RalvofenException(message, ex);
    	}
    }
    
}
