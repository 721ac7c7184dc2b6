/*
 * Copies bytes between the current Processor's memory and a string, a file or one of its disks.
 * Every method goes through Processor.instance, so they are only usable while a processor exists.
 */
package com.fenroren.zero.tools;

import com.fenroren.zero.asm.Processor;

import java.io.IOException;
import java.io.RandomAccessFile;

public class MemoryUtil 
{
	//Reads a little-endian 32-bit word from memory
	public static int getInstruction(int addr)
	{
		// Bytes 0x78, 0x56, 0x34, 0x12 give 0x12345678; & 0xFF stops negative bytes from
		// sign-extending over the higher bits.
		return (Processor.instance.getMemory(addr++) & 0xFF) | (Processor.instance.getMemory(addr++) & 0xFF) << 8 | (Processor.instance.getMemory(addr++) & 0xFF) << 16 | (Processor.instance.getMemory(addr++) & 0xFF) << 24;
	}
	
	public static void loadString(int addr, String toLoad)
	{
		// The string is encoded with the platform's default charset.
		Processor.instance.setMemorySegment(addr, toLoad.getBytes());
	}
	
	public static void loadFile(int addr, long start, long length, RandomAccessFile toLoad) throws IOException
	{
		toLoad.seek(start);
		toLoad.read(Processor.instance.memory, addr, (int)length);
	}
	
	/**
	 * If the disk read fails, the buffer as it stands is still copied into memory.
	 */
	public static void loadDiskRegion(int memStart, int diskStart, int length, int id)
	{
		byte[] mem = new byte[length];
		
		try
		{
			Processor.instance.getDisk(id).seek(diskStart);
			Processor.instance.getDisk(id).read(mem); //Read image of disk in
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		
		Processor.instance.setMemorySegment(memStart, mem);
	}
	
	public static void saveDiskRegion(int memStart, int diskStart, int length, int id)
	{
		byte[] mem = Processor.instance.getMemorySegment(memStart, length);
		
		try
		{
			Processor.instance.getDisk(id).seek(diskStart);
			Processor.instance.getDisk(id).write(mem); //Write image back to disk
		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}
}
