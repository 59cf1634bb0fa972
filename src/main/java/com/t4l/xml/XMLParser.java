package com.t4l.xml;

import com.t4l.reflect.Reflection;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;

public class XMLParser {

    private final static int debugLevel = 0;

    private XMLTag main = new XMLTag("main", null);

    private static class Token {
        int kind;

        String name;

        Token(int k) {
            kind = k;
        }

        public String toString() {

            switch (kind) {
                case t_eof:  return "eof";
                case t_lt:  return "<";
                case t_ltSlash:  return "</";
                case t_ltBang:  return "<!";
                case t_gt:  return ">";
                case t_slash: return "/";
                case t_eq: return "=";
                case t_name: return name;
                case t_string: return new StringBuffer("\"").append(name).append("\"").toString();
                default:  return new StringBuffer("Unknown token type: ").append(kind).toString();
            }

        }

    }

    /**
     * Token kinds
     */
    private static final int t_eof = 9;

    private static final int t_lt = 10;

    private static final int t_ltSlash = 11;

    private static final int t_ltBang = 12;

    private static final int t_gt = 13;

    private static final int t_slash = 14;

    private static final int t_eq = 15;

    private static final int t_name = 16;

    private static final int t_string = 17;

    private boolean lastWasGT = false;

    private boolean lastWasLT = false;

	private char ch;

    private static final char eofCh = '\uffff';

	private int offset;

	private Token token;

	private Token prevToken;

	private InputStreamReader inputStreamReader;

	private BufferedReader bufferedReader;

    public XMLParser(InputStream in) throws IOException {
        parse(in);
    }

    public XMLParser(File file) throws IOException {
        FileInputStream in = new FileInputStream(file);
        try {
            parse(in);
        }
        finally {
            in.close();
        }
    }

    public XMLParser(String string) throws IOException {
        parse(new ByteArrayInputStream(string.getBytes()));
    }

    private void compileTag(XMLTag owner) throws IOException {
        try {
			inside++;
	        boolean tagFound = false;
	        boolean valueFound = false;
	        boolean done = false;
	        while (!done) {
	            switch (token.kind) {
	                case t_eof:
	                case t_ltSlash: {
	                    done = true;
	                    break;
	                }
	                case t_string: {
	                    valueFound = true;
	                    owner.addValue(new StringBuffer("\"").append(token.name).append("\"").toString());
	                    nextToken();
	                    break;
	                }
	                case t_name: {
	                    valueFound = true;
	                    owner.addValue(token.name);
	                    nextToken();
	                    break;
	                }
	                case t_eq: {
	                    owner.addValue(token.toString());
	                    nextToken();
	                    break;
	                }
	                case t_ltBang: {
	                    nextToken();
	                    if (token.kind == t_gt) {
	                        // skip the end of the declaration
	                        nextToken();
	                    }
	                    tagFound = true;
	                    break;
	                }
	                case t_lt: {
	                    nextToken();
	                    XMLTag tag = null;
	                    if (token.kind == t_name) {
					    	String tName = token.name;
	                        tag = new XMLTag(token.name, owner);

	                        nextToken();

					    	int i = tName.indexOf(" ");

	                        if (token.kind == t_eq && i != -1) {
	                        	// handle tricky attributes nested in a <value> tag
	                        	tag.setName(tName.substring(0, i));
	                        	tName = tName.substring(i+1);
	                        	nextToken();

	                        	if (token.kind == t_string || token.kind == t_name) {
	                        		tag.addAttribute(new XMLAttribute(tName, token.name));
	                        		nextToken();
	                        	}
	                        	else {
	                        		throw new IOException(new StringBuffer("*** Error: Expected attribute value at offset = ").append(offset).toString());
	                        	}
	                        }
	                    }
	                    else {
	                        tag = new XMLTag(null, owner);
	                        System.out.println(new StringBuffer("*** Error: Missing tag name at offset = ").append(offset).toString());
	                        skip(t_gt);
	                    }
	                    // handle attributes
	                    boolean attributesDone = false;
	                    while (!attributesDone) {
	                        switch (token.kind) {
	                            case t_name: {
	                                String name = token.name;

	                                nextToken();
	                                if (token.kind == t_eq) {
	                                    nextToken();
	                                }
	                                else {
	                                    System.out.println(new StringBuffer("*** Error: Expected '=' at offset = ").append(offset).append(".  The name \"").append(name).append("\" needs a '=' after it.").toString());
	                                }
	                                if (token.kind == t_string || token.kind == t_name) {
	                                    if (tag != null) {
	                                        tag.addAttribute(new XMLAttribute(name, token.name));
	                                    }
	                                    nextToken();
	                                }
	                                else {
	                                    System.out.println(new StringBuffer("*** Error: Expected attribute value at offset = ").append(offset).toString());
	                                }
	                                break;
	                            }
	                            case t_gt: {
	                                attributesDone = true;
	                                break;
	                            }
	                            case t_eof: {
	                                attributesDone = true;
	                                System.out.println(new StringBuffer(	"*** Error: Missing '>' for '<").append(tag.getName()).append("' tag at offset = ").append(offset).toString());
	                                break;
	                            }
	                            default: {
	                                System.out.println(new StringBuffer("*** Error: Expected attribute at offset = ").append(offset).append(" but got a ").append(Reflection.nameStaticField(XMLParser.class, new Integer(token.kind))).append(": ").append(token).toString());
	                                skip(t_gt);
	                                break;
	                            }
	                        }
	                    }
	                    if (token.kind == t_slash) {
	                        nextToken();
	                        if (token.kind == t_gt) {
	                            nextToken();
	                        }
	                    }
	                    else {
	                        nextToken();
	                        boolean simpleBoolean = "true/".equals(tag.getName()) || "false/".equals(tag.getName());
	                        if (!simpleBoolean) {
	                            compileTag(tag);
	                            if (token.kind == t_ltSlash) {
	                                nextToken();
	                                if (token.kind == t_name) {
	                                    if (tag != null) {
	                                        token.name.equals(tag.getName());
	                                    }
	                                    nextToken();
	                                    if (token.kind == t_gt) {
	                                        nextToken();
	                                    }
	                                    else {
	                                        skip(t_gt);
	                                    }
	                                }
	                            }
	                            else {
	                                owner.stealChildren(tag); // simplify by transparently glossing over a specially-named tag
	                            }
	                        }
	                    }
	                    owner.addTag(tag);
	                    tagFound = true;
	                    break;
	                }
	                default: {
	                    nextToken();
	                    break;
	                }
	            }
	        }
        }
        finally {
			inside--;
		}
    }

    private int inside = 0;

    public XMLTag getTags() {
        return main;
	}

	private boolean nameStopChar(char ch, boolean allowWhitespace) {
        return (ch == '>'  ||  ch == '='  ||  ch == '<'  ||  (ch == '/'  &&  !allowWhitespace)  ||  ((isWhitespace(ch)  &&  !allowWhitespace))  ||  ch == eofCh);
    }

	private char nextCh() throws IOException {
		char c = readChar();
		if (c==-1) {
			this.ch = eofCh; // invalid character from java.io.Reader.read() means EOF
		} else {
			this.ch = c;
		}

		return ch;
	}

	char[] buffer = new char[2];

	private char readChar() throws IOException {
		offset++;
		char c = (char)bufferedReader.read();

		buffer[1] = buffer[0];
		buffer[0] = c;

		return c;
	}

	private boolean isWhitespace(char c) {
		return c==' '  ||  c=='\t'  ||  c=='\n'  ||  c=='\r';
	}

	private Token nextToken() throws IOException {
		prevToken = token;
		while (ch!=eofCh && isWhitespace(ch)) {
			nextCh();
		}
		switch (ch) {
			case '<': {
				nextCh();
				if (ch=='/') {
					token = new Token(t_ltSlash);
					nextCh();
				} else
				if (ch=='!') {
					token = new Token(t_ltBang);
					nextCh();
					while (ch!=eofCh && ch!='>')
						nextCh();
				} else {
					token = new Token(t_lt);
				}
				break;
			}
			case '>': {
				token = new Token(t_gt);
				nextCh();
				break;
			}
			case '/': {
				token = new Token(t_slash);
				nextCh();
				if (ch!=eofCh  &&  ch!='<'  &&  ch!='/'  &&  ch!='>'  &&  ch!='"') {
					token = readNameToken(true);
				}
				break;
			}
			case '=': {
				token = new Token(t_eq);
				nextCh();
				break;
			}
			case '"': {

				token = new Token(t_string);

				int ctr = 0;
				boolean canStop = false;
				boolean inEscape = false;
				boolean justEscaped = false;

				while (!canStop) {
					nextCh();

					if (ch == eofCh || ch == '"' && !inEscape || ch == '<' && buffer[1] == '"' && justEscaped) { // end quotes
						canStop = true;
					}

					justEscaped = false;
					if (!inEscape && ch == '\\') {
						inEscape = true;
					} else if (inEscape) {

						inEscape = false;
						justEscaped = true;
					}

					if (!canStop) {
						if (ctr == charArray.length) {
							char[] newArray = new char[charArray.length + 0x1000];
							System.arraycopy(charArray, 0, newArray, 0, charArray.length);
							charArray = newArray;
						}

						charArray[ctr++] = buffer[0];
					}
				}

				token.name = new String(charArray, 0, ctr);

			    if (ch=='"') { // skip last quote
			    	nextCh();
			    }
				break;
			}
			case eofCh: {
				token = new Token(t_eof);
				break;
			}
			default: {
				token = readNameToken(false);
				break;
			}
		}

		lastWasGT = token.kind == t_gt;
		lastWasLT = token.kind == t_lt;

		if (token.kind == t_name     &&     token.name.equals("")) return nextToken();
		return token;


	}

    char[] charArray = new char[0x1000];

	private Token readNameToken(boolean beginWithSlash) throws IOException {
		Token nameToken = new Token(t_name);
		int ctr = 0;
		if (beginWithSlash) {
			charArray[ctr++] = '/';
		}

		while (!nameStopChar(ch, lastWasGT)) {
			nextCh();

			/*
			 * Add everything except for the evil '?' char. This rarely comes up,
			 * but we do want to be able to get rid of this char. It's not quite
			 * bullet-proof, but it serves the purpose of sterilising the string
			 * when needed.
			 */
			if (buffer[1] != '?') {
				if (ctr == charArray.length) {
					char[] newArray = new char[charArray.length + 0x1000];
					System.arraycopy(charArray, 0, newArray, 0, charArray.length);
					charArray = newArray;
				}

				charArray[ctr++] = buffer[1];
			}

			lastWasGT = ch != '>';
		}

		if (ctr == 0) {
			nameToken.name = "";
		} else {
			nameToken.name = new String(charArray, 0, ctr);
		}

		return nameToken;
	}

	private void parse(InputStream is) throws IOException {
		inputStreamReader = getInputStreamReader(is);
		bufferedReader = new BufferedReader(inputStreamReader);
		offset = 0;
		nextCh(); // read the first character
		while (ch!= eofCh && ch!='<') {
		    nextCh();
		}
		nextToken();

		if (this.token.kind == t_ltBang  ||  this.token.kind == t_lt) {
			compileTag(main);
		}
		else {
			throw new RuntimeException(new StringBuffer("Unexpected token: \"").append(this.token.toString()).append("\"").toString());
		}
	}

	protected InputStreamReader getInputStreamReader(InputStream is) {
		return new InputStreamReader(is);
	}

	private void skip(int kind) throws IOException {
		while (token.kind != kind  &&  token.kind != t_eof) {
            nextToken();
        }
	}

	public static void main(String[] args) throws Exception {
		String xml = "<string>\"<Recorded audio>\"</string>";

		XMLParser p = new XMLParser(xml);
		XMLTag tag = p.getTags();
		System.out.println(tag);
	}
}
