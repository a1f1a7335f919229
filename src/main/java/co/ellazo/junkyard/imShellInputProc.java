package co.ellazo.junkyard;

import java.io.IOException;

/**
 * Reads commands from the console, mainly for playback from a shell.
 */
public class imShellInputProc extends imInputProc {

    public imShellInputProc() {
        P.writeln("Using SHELL based input for playback...");
    }
    @Override
    public imCommand readCommand(imObject obj) {
        // Defaults to 'w' when reading fails; only the first byte of the input is used.
        imCommand result = new imCommand();
        result.key = 'w';
        obj.Map().DumpPretty();
        P.write("What is your choice (u, d, l, r, w) [w]:> ");
        try {
        	char tmp = (char) System.in.read();
        	result.key = tmp;
        } catch (IOException e) {
			e.printStackTrace();
		}       
        return result;
    }
    
}
