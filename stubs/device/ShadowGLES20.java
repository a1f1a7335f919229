// Stand-in for the device's GPU behind android.opengl.GLES20, as a Robolectric shadow (listed in
// robolectric.properties): shaders and programs get ids and compile and link, extensions read as
// none. Every other GLES20 call is a no-op under Robolectric.
package device;

import android.opengl.GLES20;

import java.nio.IntBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GLES20.class)
public class ShadowGLES20 {
	private static int nextId = 1;

	@Implementation
	protected static int glCreateShader(int type) {
		return nextId++;
	}

	@Implementation
	protected static int glCreateProgram() {
		return nextId++;
	}

	@Implementation
	protected static void glGetShaderiv(int shader, int pname, IntBuffer params) {
		params.put(params.position(), pname == GLES20.GL_COMPILE_STATUS ? 1 : 0);
	}

	@Implementation
	protected static void glGetProgramiv(int program, int pname, IntBuffer params) {
		params.put(params.position(), pname == GLES20.GL_LINK_STATUS ? 1 : 0);
	}

	@Implementation
	protected static String glGetString(int name) {
		return "";
	}
}
