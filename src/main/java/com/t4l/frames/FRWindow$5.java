package com.t4l.frames;

/**
 * Thread that pastes into several frames for the dispatcher's "paste multiple" command
 * (FRWindow$61: pasteMultiple, falling back to a normal paste on error).
 */
class FRWindow$5 extends FRWindow$61
{
	final FRWindow$2 owner;


	FRWindow$5(FRWindow$2 owner)
	{
		super(owner.window);
		this.owner = owner;
	}
}
