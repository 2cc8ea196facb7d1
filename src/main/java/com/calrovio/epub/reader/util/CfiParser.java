package com.calrovio.epub.reader.util;

import com.calrovio.epub.reader.model.PathStep;

import java.util.ArrayList;

public class CfiParser {
	// kind of file pointed by the CFI
	private final int unknownKind = 0;
	private final int singleKind = 1;
	private final int pairKind = 2;
	
	/**
	 * Set by parseCfi to singleKind for a file path ending in .epub and to pairKind for one ending
	 * in .opf; any other ending leaves unknownKind.
	 */
	public int fileKind = unknownKind;
	
	// does the CFI define a range?
	public boolean hasSpan = false;

	// does the CFI contain a root path (before '!')?
	public boolean hasRootPath = false;

	// nodes for the root path (before '!')
	public ArrayList rootNodes = new ArrayList();

	// nodes for the path (for CFIs of a pair, the start of the range)
	public ArrayList pathNodes = new ArrayList();

	// nodes for the end of the path for CFIs of a
	// pair (an empty ArrayList for single items)
	public ArrayList endNodes = new ArrayList();

	// path for the file containing the CFI,
	// as given in the file URI
	public String filePath = "";

	// body of the CFI, between #epubcfi( and the final )
	private String cfiBody = "";

	// parts of the CFI
	private String rangeStart = "";   // start of pair
	private String rangeMiddle = "";  // middle of pair
	private String rangeEnd = "";     // end of pair
	private String rootPath = "";
	private String subpath = "";

	// path for the root and for the (sub-)item
	public String rootPathFull = "";
	/**
	 * Built from the subpath after '!' plus the range middle, both trimmed. When the body has no
	 * '!', the subpath stays empty and this holds only the range middle.
	 */
	public String primaryLocator = "";
	public String endLocator = "";

	// array of steps (separated by /)
	private String[] rootSegments = null;
	private String[] pathSegments = null;
	private String[] endSegments = null;

	// parsing path steps
	private PathStep parseStep(String step, boolean isLast) {
		PathStep p = new PathStep();

		int indexBegin      = step.indexOf('[');
		int indexEnd        = step.lastIndexOf(']');
		// delimiters are only looked for before the assertion brackets
		final String head   = (indexBegin != -1) ? step.substring(0, indexBegin) : step;
		int indexColon      = head.indexOf(':');
		int indexTilde      = head.indexOf('~');
		int indexAt         = head.indexOf('@');

		if(isLast) {

			boolean hasColon = (indexColon != -1);
			boolean hasAssertion = (indexBegin != -1 && indexEnd != -1);
			boolean hasTilde = (indexTilde != -1);
			boolean hasLocator = (indexAt != -1);

			// A ':' or a bracket assertion marks a character offset, while '~' or '@' marks a
			// temporal or spatial step; a step with none of these is a bare index.
			boolean isOffset    = ((hasColon || hasAssertion) && !hasTilde && !hasLocator);
			boolean isSpan      = (     hasTilde || hasLocator);

			if(isOffset && isSpan) {
				return null;
			}

			if(isOffset) {
				// get number before colon/begin bracket
				p.index = Integer.parseInt(step.substring(0, (hasColon) ? indexColon : indexBegin));

				// get offset (number after colon, before begin-bracket)
				if(hasColon) {
					int end = (hasAssertion) ? indexBegin : step.length();
					p.offset = Integer.parseInt(step.substring(indexColon + 1, end));
				}

				// get assertion (string between begin-end brackets)
				if(hasAssertion) {
					p.assertion = removeCaretEscapes(step.substring(indexBegin + 1, indexEnd));

					// split the assertion into its parts
					parseAssertion(p);

				}
			} else if(isSpan) {

				// get number before tilde/at
				p.index = Integer.parseInt(step.substring(0, (hasTilde) ? indexTilde : indexAt));

				if(hasTilde) {
					int end = (hasLocator) ? indexAt : step.length();
					p.temporalOffset = Integer.parseInt(step.substring(indexTilde + 1, end));
				}

				if(hasLocator) {
					String s = step.substring(indexAt + 1, step.length());
					indexColon = s.indexOf(':');

					// An '@' part without ':' rejects the whole step, which makes buildNodes
					// return false.
					if(indexColon == -1) {
						return null;
					}

					p.spatialX = Integer.parseInt(s.substring(0, indexColon));
					p.spatialY = Integer.parseInt(s.substring(indexColon + 1, s.length()));
				}
			}
			else {
				p.index = Integer.parseInt(step);
			}
		}
		else {
			// reject malformed step
			if(indexColon != -1 ||
					indexTilde != -1 ||
					indexAt != -1) {
				return null;
			}

			// Non-final steps keep the raw assertion text; caret escapes are removed and
			// parseAssertion runs only for the final step.
			if(indexBegin != -1 && indexEnd != -1) {
				p.index = Integer.parseInt(step.substring(0, indexBegin));
				p.assertion = step.substring(indexBegin + 1, indexEnd);
			}
			else {
				p.index = Integer.parseInt(step);
			}
		}

		// Marks the last step of its own list, whether that is the root, start or end list.
		p.terminal = isLast;
		return p;
	}

	// split the assertion at the comma, after removing its ;s= part
	private void parseAssertion(PathStep p) {
		String s = p.assertion;

		int indexComma = s.indexOf(',');
		int indexStyle = s.lastIndexOf(";s=");

		boolean hasBeforeAfter = (indexComma != -1);
		boolean hasStyle = (indexStyle != -1);

		// remove style
		if(hasStyle) {
			p.sideBias = s.substring(indexStyle, s.length());
			s = s.replace(p.sideBias, "");
		}

		if(s.length() > 0) {
			if(hasBeforeAfter) {
				p.assertionHead = s.substring(0, indexComma);
				p.assertionTail = s.substring(indexComma + 1, s.length());
			}
			else {
				p.assertionHead = s;
			}
		}
	}

	// split a range CFI at its two separating commas
	private boolean splitRangeParts() {
		final String body = cfiBody;
		final int[] indices = new int[2];
		int start = 0;
		int found = 0;
		int index = body.indexOf(',', start);

		while (index != -1) {
			if(isRangeSeparator(body, index)) {
				indices[found] = index;

				if(++found == 2) {
					break;
				}
			}
			start = index + 1;
			index = body.indexOf(',', start);
		}

		if(found == 2) {
			final String first = body.substring(0, indices[0]);
			final String middle = body.substring(indices[0] + 1, indices[1]);
			final String last = body.substring(indices[1] + 1, body.length());

			if( first.length() < 2  ||
				last.length() < 2) {
				return false;
			}

			hasSpan = true;
			rangeStart = first;
			rangeMiddle = middle;
			rangeEnd = last;
		}

		return true;
	}

	/**
	 * A comma in the last position, or followed only by a space, makes charAt throw
	 * StringIndexOutOfBoundsException.
	 */
	private boolean isRangeSeparator(String s, int index) {
		final int position = index + 1;
		final int space = (s.charAt(position) == ' ') ? 1 : 0;
		return (s.charAt(position + space) == '/' || s.charAt(position + space) == ',');
	}

	// split off the root path before '!'
	private void parseFragmentPath() {
		// For a range, only the start part is searched for '!', because the middle and end parts
		// are appended to its subpath in buildLocators.
		final String part = (hasSpan) ? rangeStart : cfiBody;
		final int index = part.indexOf('!');

		if(index != -1) {
			hasRootPath = true;
			rootPath = part.substring(0, index);
			subpath = part.substring(index + 1, part.length());
		}
	}

	// build the full paths for the root, the start and the end
	private void buildLocators() {
		if(hasRootPath) {
			rootPathFull = rootPath;
		}

		// Continuing the range example: subpath "/4/2" gives primaryLocator "/4/2/1:0" and
		// endLocator "/4/2/3:5".
		primaryLocator = subpath.trim() + rangeMiddle.trim();

		if(hasSpan) {
			endLocator = subpath.trim() + rangeEnd.trim();
		}
	}

	// extract the file path and the CFI body from the URL
	private boolean parseCfi(String url) {
		// Searches run on a lower-cased copy, so "#EPUBCFI(" also matches, but substrings are cut
		// from the original URL and keep their case. filePath ends at the first '#'. The body runs
		// from after "#epubcfi(" to the last ')'. One pair of matching single or double quotes
		// around the body is stripped. An empty body makes charAt(0) throw.
		final String lower = url.toLowerCase();
		final int marker = lower.indexOf('#');
		final int start = lower.indexOf("#epubcfi(");
		final int end = lower.lastIndexOf(")");
		final String prefix = "#epubcfi(";

		filePath = url.substring(0, marker);
		cfiBody = url.substring(start + prefix.length(), end);

		if( (cfiBody.charAt(0) == '\'') &&
			(cfiBody.charAt(cfiBody.length() - 1) == '\'')) {
			cfiBody = cfiBody.substring(0, cfiBody.length() - 1).substring(1);
		} else
		if( (cfiBody.charAt(0) == '\"') &&
			(cfiBody.charAt(cfiBody.length() - 1) == '\"')) {
			cfiBody = cfiBody.substring(0, cfiBody.length() - 1).substring(1);
		}

		if(filePath.toLowerCase().endsWith(".epub")) {
			fileKind = singleKind;
		} else
		if(filePath.toLowerCase().endsWith(".opf")) {
			fileKind = pairKind;
		}

		return true;
	}

	// get list of steps from path
	private void splitSegments() {
		if(hasRootPath) {
			rootSegments = splitSteps(rootPathFull);
		}
		pathSegments = splitSteps(primaryLocator);

		if(hasSpan) {
			endSegments = splitSteps(endLocator);
		}
	}

	// split path into steps
	private String[] splitSteps(String subpath) {
		ArrayList parts = new ArrayList();
		int begin = 1;

		for(int i = 1; i < subpath.length(); i++) {
			final char prevChar = subpath.charAt(i - 1);
			final char currChar = subpath.charAt(i);

			if(i == subpath.length() - 1) {
				parts.add(subpath.substring(begin, subpath.length()));
				begin = i + 1;
			} else if(prevChar != '^' && currChar == '/') {
				parts.add(subpath.substring(begin, i));
				begin = i + 1;
			}
		}

		String[] ret = new String[parts.size()];

		for(int i = 0; i < parts.size(); i++) {
			ret[i] = (String)parts.get(i);
		}

		return ret;
	}

	// drop the ^ escape characters (a doubled ^^ keeps one ^)
	private String removeCaretEscapes(final String content) {
		int index = 0;
		final int[] mask = new int[content.length()];
		boolean insideEscape = (content.charAt(0) == '^');

		for(int i = 1; i < content.length(); i++) {
			mask[i - 1] = 0;

			if(insideEscape) {
				mask[i - 1] = 1;
			}

			final boolean thisIsEscape = (content.charAt(i) == '^');

			if((insideEscape == true && thisIsEscape == true) || !thisIsEscape) {
				insideEscape = false;
			} else {
					// a trailing ^ is dropped
				if(i == content.length() - 1) {
					mask[i] = 1;
				} else {
					insideEscape = true;
				}
			}
		}

		String result = "";

		while(index < content.length()) {
			if(mask[index] == 0) {
				result += content.charAt(index);
			}

			index ++;
		}

		return result;
	}

	// build nodes from the path segments
	private boolean buildNodes() {
		if(hasRootPath) {
			for(int i = 0; i < rootSegments.length; i++) {
				boolean isLast = (i == rootSegments.length - 1);
				PathStep p = parseStep(rootSegments[i], isLast);

				if(p == null) {
					return false;
				}

				rootNodes.add(p);
			}
		}

		for(int i = 0; i < pathSegments.length; i++) {
			boolean isLast = (i == pathSegments.length - 1);
			PathStep p = parseStep(pathSegments[i], isLast);

			if(p != null) {
				pathNodes.add(p);
			} else {
				return false;
			}
		}

		if(hasSpan) {
			for(int i = 0; i < endSegments.length; i++) {
				boolean isLast = (i == endSegments.length - 1);
				PathStep p = parseStep(endSegments[i], isLast);

				if(p == null) {
					return false;
				}

				endNodes.add(p);
			}
		}

		return true;
	}

	// main parse method
	public boolean parse(String url) {
		if(isCfiUrl(url)) {
			parseCfi(url);

			if(splitRangeParts()) {
				parseFragmentPath();
				buildLocators();
				splitSegments();
				return buildNodes();
			}
		}

		return false;
	}

	/**
	 * Checks case-insensitively for a file, http or https scheme, "#epubcfi(" anywhere in the URL,
	 * and a final ')'.
	 */
	public boolean isCfiUrl(String url) {
		final String lower = url.toLowerCase();
		return (	(lower.startsWith("file://") ||
						lower.startsWith("http://") ||
							lower.startsWith("https://")) &&
					lower.indexOf("#epubcfi(") != -1 &&
						lower.endsWith(")") );
	}
}
