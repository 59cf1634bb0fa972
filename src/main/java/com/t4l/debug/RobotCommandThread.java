/*
 * Replays a timed list of mouse and key commands through java.awt.Robot. The commands come from
 * the array held by its RobotChangeListener. Each command is a name, then a millisecond offset
 * from the thread's start, then arguments. Replay stops if ROBOT_MASK is cleared, and after the
 * full list runs the thread clears that mask itself.
 */
package com.t4l.debug;

import java.awt.AWTException;
import java.awt.Robot;

class RobotCommandThread extends Thread{
    final RobotChangeListener listener;

     RobotCommandThread(RobotChangeListener listener){
     	this.listener = listener;
    }

    public void run(){
        Robot robot;
        try{
            robot = new Robot();
            long baseTime = System.currentTimeMillis();
            int index = 0;
            // Each step advances index by the size of its command: 3 slots for press or release, 4
            // for mouse move. For example, "mousemove","500","10","20" waits until 500 ms after
            // start, moves to (10,20), and advances by 4.
            while(index < listener.commands.length){
            	long when = Long.parseLong(listener.commands[index+1]);
            	// Sleeps for the time still remaining, and loops in case the thread wakes early; k
            	// is floored at zero.
            	while(System.currentTimeMillis() < baseTime + when){
            		long k = when - (System.currentTimeMillis() - baseTime);
            		if(k < 0)
            			k = 0;
            		try {
						Thread.sleep(k);
					} catch (Exception e) {
						e.printStackTrace();
					}
            	}
            	// Checked after each wait, so clearing the flag stops replay before the next
            	// command. Returning here skips clearing the mask at the end.
            	if(!Debugger.getMask(Debugger.ROBOT_MASK))
            		return;

            	// Names are matched by prefix and suffix only. Mouse press and release always use
            	// button 1, and the third slot is skipped unread.
            	if(listener.commands[index].startsWith("mouse")){
            		if(listener.commands[index].endsWith("press")){
            			robot.mousePress(java.awt.event.InputEvent.BUTTON1_MASK);
            			index+=3;
            		}else if(listener.commands[index].endsWith("release")){
            			robot.mouseRelease(java.awt.event.InputEvent.BUTTON1_MASK);
            			index+=3;
            		}else if(listener.commands[index].endsWith("move")){
            			robot.mouseMove(Integer.parseInt(listener.commands[index+2]), Integer.parseInt(listener.commands[index+3]));
            			index+=4;
            		}else{
            			throw new RuntimeException("Unrecognized command \""+listener.commands[index]+"\"");
            		}
            	}else if(listener.commands[index].startsWith("key")){
            		if(listener.commands[index].endsWith("press")){
            			robot.keyPress(Integer.parseInt(listener.commands[index+2]));
            			index+=3;
            		}else if(listener.commands[index].endsWith("release")){
            			robot.keyRelease(Integer.parseInt(listener.commands[index+2]));
            			index+=3;
            		}else{
            			throw new RuntimeException("Unrecognized command \""+listener.commands[index]+"\"");
            		}
            	}else{
            		throw new RuntimeException("Unrecognized command \""+listener.commands[index]+"\"");
            	}
            }
        }catch(RuntimeException e){
        	for(int i = 0; i < listener.commands.length; i++)
        		System.err.println(listener.commands[i]+" ");
        	System.err.println();
        	throw e;
        } catch (AWTException e) {
        	// A Robot that cannot be created ends replay; execution then falls through to clear
        	// the mask.
        	e.printStackTrace();
        }
        // once the command list has run through, turn the mask off
        Debugger.setMask(Debugger.ROBOT_MASK, false);
    }
}
