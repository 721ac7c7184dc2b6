package com.fenroren.zero.tools;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * Writes every byte to each wrapped stream in order, and passes flush and close on to each; an
 * exception from one skips the rest for that call.
 */
public class MultiplexOutputStream extends OutputStream
{
	private OutputStream[] streams;
	
	public MultiplexOutputStream(OutputStream...outputStreams)
	{
		streams = outputStreams;
	}
	
    @Override
    public void write(int b) throws IOException
    {
        for (OutputStream stream : streams)
        	stream.write(b);
    }
    
    @Override
    public void flush() throws IOException
    {
        for (OutputStream stream : streams)
        	stream.flush();
    }
    
    @Override
    public void close() throws IOException
    {
        for (OutputStream stream : streams)
        	stream.close();
    }
    
    /**
     * Replaces System.out and System.err so each also writes to the given streams. The original
     * console stream is written last. Calling this again nests the previous multiplexers.
     */
    public static void multiplexConsole(OutputStream...outputStreams)
    {
    	OutputStream[] outStreams = new OutputStream[outputStreams.length + 1]; //One more for the console itself
    	System.arraycopy(outputStreams, 0, outStreams, 0, outputStreams.length);
    	outStreams[outputStreams.length] = System.out;
    	
    	OutputStream[] errStreams = new OutputStream[outputStreams.length + 1]; //One more for the console itself
    	System.arraycopy(outputStreams, 0, errStreams, 0, outputStreams.length);
    	errStreams[outputStreams.length] = System.err;
    	
    	
    	System.setOut(new PrintStream(new MultiplexOutputStream(outStreams)));
    	System.setErr(new PrintStream(new MultiplexOutputStream(errStreams)));
    }
}
