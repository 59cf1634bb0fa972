/*
 * Opens an SWF movie with the Flagstone Transform library and shows its objects in a Swing tree,
 * one child node per object the movie lists. Each FSShowFrame node is numbered from a shared
 * counter that is reset before each load. The window is built on the event thread, and an optional
 * first argument names a file to load at start.
 */
package com.t4l.swf;

import com.flagstone.transform.FSMovie;
import com.flagstone.transform.FSShowFrame;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import org.apache.commons.collections.Closure;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Transformer;

public class SWFViewer {
	private JFrame frame = new JFrame();
	private JTree tree;
	public static void main(final String[] args) throws Exception{
		EventQueue.invokeAndWait(new Runnable(){
			public void run(){
				new SWFViewer(args);
			}
		});
	}
	
	public SWFViewer(String[] args) {

		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		// create the menu
		JMenuBar menuBar = new JMenuBar();
		frame.setJMenuBar(menuBar);
		
		JMenu menu = new JMenu("Menu");
		menuBar.add(menu);
		
		JMenuItem file = new JMenuItem("File");
		file.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				chooseFile();
			}
		});
		menu.add(file);
		
		// create the tree view
		tree = new JTree();
		JScrollPane scrollPane = new JScrollPane(tree);
		scrollPane.setPreferredSize(new Dimension(500, 700));
		frame.add(scrollPane);

		// Only the first argument is used, as a file path.
		if (args.length > 0) {
			setFile(new File(args[0]));
		}
		frame.pack();
		frame.setVisible(true);
	}
	
	public void chooseFile() {
		JFileChooser chooser = new JFileChooser();
		int response = chooser.showOpenDialog(frame);
		if (response == JFileChooser.APPROVE_OPTION) {
			setFile(chooser.getSelectedFile());
		}
	}
	public void setFile(File file) {
		// Any load failure is printed and the tree keeps its old root.
		try {
			FSMovie movie = new FSMovie(file.getAbsolutePath());
			// Reset before the root is built so the first frame of each movie is numbered 1.
			frameCount = 0;
			Node root = new Node(movie);
			((DefaultTreeModel) tree.getModel()).setRoot(root);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Shared by all nodes, so numbering depends on the order in which nodes are built.
	 */
	static int frameCount = 0;
	
	public static class Node extends DefaultMutableTreeNode{
		Object fsObject;
		int frame = -1;
		/**
		 * Wraps plain movie objects in a Node and adds them as children of the Node that owns this
		 * closure.
		 */
		public Closure AddChildClosure = new Closure(){
			public void execute(Object input) {
				if(!(input instanceof Node)){
					input = Node.NodeTransformer.transform(input);
				}
				Node.this.add((Node) input);
			}
		};
		public static Transformer NodeTransformer = new Transformer(){
			public Object transform(Object in) {
				return new Node(in);
			}
		};
		public Node(Object o){
			fsObject = o;
			if(fsObject instanceof FSShowFrame){
				// Pre-increment: the first FSShowFrame gets 1, the second 2, and its label ends in
				// that number.
				frame = ++frameCount;
			}
			makeChildren();
		}
		public void makeChildren(){
			
			// Only the movie root gets children; every object node is a leaf.
			if(fsObject instanceof FSMovie){
				FSMovie movie = (FSMovie)fsObject;
				ArrayList children = movie.getObjects();
				CollectionUtils.forAllDo(children, AddChildClosure);
			}
		}
		public String toString(){
			String s =  fsObject.toString();
			if(frame != -1){
				s+= " " + frame;
			}
			return s;
		}
	}
}
