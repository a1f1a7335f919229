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
        // Defaults to 'w' when reading fails; only the first byte of the line is used, and the rest
        // of the line is read past.
        imCommand result = new imCommand();
        result.key = 'w';
        obj.Map().DumpPretty();
        P.write("What is your choice (u, d, l, r, w) [w]:> ");
        try {
        	char tmp = (char) System.in.read();
        	result.key = tmp;
        	for (int b = tmp; b != '\n' && b != -1; b = System.in.read());
        } catch (IOException e) {
			e.printStackTrace();
		}       
        return result;
    }
    
}
