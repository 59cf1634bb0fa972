/*
 * Stand-in for quicktime.std.movies.AtomContainer of QuickTime for Java, a native host (Apple QuickTime) that these machines lack.
 * It answers as a machine without QuickTime: no atom container can be made.
 */
package quicktime.std.movies;

import quicktime.QTException;
import quicktime.std.StdQTException;
import quicktime.util.QTHandle;

public class AtomContainer extends QTHandle {
	public AtomContainer() throws QTException {
		throw new StdQTException();
	}

	public static AtomContainer fromQTHandle(QTHandle handle) throws QTException {
		throw new StdQTException();
	}

	public int getAtomDataSize(Atom atom) throws StdQTException {
		throw new StdQTException();
	}

	public AtomData getAtomData(Atom atom) throws StdQTException {
		throw new StdQTException();
	}

	public int getAtomType(Atom atom) throws StdQTException {
		throw new StdQTException();
	}

	public Atom nextChildAnyType(Atom parent, Atom child) throws StdQTException {
		throw new StdQTException();
	}

	public Atom insertChild(Atom parent, int type, int id, int index) throws StdQTException {
		throw new StdQTException();
	}

	public Atom insertChild(Atom parent, int type, int id, int index, int data) throws StdQTException {
		throw new StdQTException();
	}

	public Atom findChildByIndex_Atom(Atom parent, int type, int index) throws StdQTException {
		throw new StdQTException();
	}

	public void setAtomData(Atom atom, byte[] data) throws StdQTException {
		throw new StdQTException();
	}
}
