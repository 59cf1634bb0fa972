package com.t4l.frames;

/**
 * Thread that pastes into several frames for the dispatcher's "paste multiple" command
 * (PasteMultipleThread: pasteMultiple, falling back to a normal paste on error).
 */
class PasteMultipleCommandThread extends PasteMultipleThread
{
	final FRCommandDispatcher owner;


	PasteMultipleCommandThread(FRCommandDispatcher owner)
	{
		super(owner.window);
		this.owner = owner;
	}
}
