/*
 * Stand-in for quicktime.std.movies.AtomContainer of QuickTime for Java, a native host (Apple QuickTime) that these machines lack.
 * Settings kept as the plain bytes they were given; they are not parsed into atoms, so the container shows no child
 * atoms (used only once the stand-in's QTSession is open).
 */
package quicktime.std.movies;

import quicktime.QTException;
import quicktime.std.StdQTException;
import quicktime.util.QTHandle;

public class AtomContainer extends QTHandle {
	public AtomContainer() throws QTException {
	}

	public static AtomContainer fromQTHandle(QTHandle handle) throws QTException {
		AtomContainer ac = new AtomContainer();
		ac.data = handle.getBytes();
		return ac;
	}

	public int getAtomDataSize(Atom atom) throws StdQTException {
		return data.length;
	}

	public AtomData getAtomData(Atom atom) throws StdQTException {
		return new AtomData((byte[]) data.clone());
	}

	public int getAtomType(Atom atom) throws StdQTException {
		throw new StdQTException("no atom");
	}

	/** The bytes are not parsed into atoms: there is no child. */
	public Atom nextChildAnyType(Atom parent, Atom child) throws StdQTException {
		return null;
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

	/** Keeps these bytes as the container's. */
	public void setAtomData(Atom atom, byte[] data) throws StdQTException {
		this.data = (byte[]) data.clone();
	}
}
