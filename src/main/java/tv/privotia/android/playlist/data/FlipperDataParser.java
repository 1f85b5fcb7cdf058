/*
 * Parses slide XML with SAX into Cache. Each slide element becomes a BookingSlide passed to
 * Cache.putBookingSlide, slidesequence text goes to Cache.setSlideSequence, and
 * Cache.deleteOldSlides runs when the document ends. XMLHandler tracks its position with a State
 * that moves forward from BASE and never returns, and it gathers element text in a buffer. Parse
 * failures are caught and dropped, so callers get no signal.
 */
package tv.privotia.android.playlist.data;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class FlipperDataParser {
	
	public enum State {
		BASE,FLIPPER, SLIDE, SLIDESEQUENCE, ERROR;
	}
	
	public class XMLHandler extends DefaultHandler {
		
		public State state = State.BASE;
		public StringBuffer text;
		public BookingSlide currentSlide = null;

		@Override
		public void characters(char[] ch, int start, int length) {
			if (ch!=null && text!=null) {
				text.append(ch, start, length);
			}
		}

		@Override
		public void endDocument() throws SAXException {
			Cache.deleteOldSlides();
		}

		@Override
		public void endElement(String namespaceURI, String localName,String qName) throws SAXException {

			switch (state) {
				case SLIDE: {
					if (localName.equals("slide")) {
						if (currentSlide != null)	{
							Cache.putBookingSlide(currentSlide);
						}
						break;
					}
					if (localName.equals("type")) {
						// A slide's type element must come before id, title, description and
						// img_url, since only its end creates the BookingSlide these setters fill.
						currentSlide =new BookingSlide();
						break;
					}
					if (localName.equals("id")) {
						currentSlide.setSlotId(text.toString().trim());
						break;
					}
					if (localName.equals("title")) {
						currentSlide.setTitle(text.toString().trim());
						break;
					}
					if(localName.equals("description")) {
						currentSlide.setText(text.toString().trim());
						break;
					}
					if(localName.equals("img_url")) {
						currentSlide.setIconPath(text.toString().trim());
						break;
					}

					break;
				}
				// Once in this state, every element end passes the trimmed buffer to
				// Cache.setSlideSequence.
				case SLIDESEQUENCE:
					Cache.setSlideSequence(text.toString().trim()); 
					break;
				case ERROR:{
					// error code and text are not evaluated
					if(localName.equals("code")){
					} else if(localName.equals("text")){
					}
					break;
				}
				default: break;
			}
			
		}

		@Override
		public void startDocument() throws SAXException {
		}
		
		@Override
		public void startElement(String uri, String localName, String qName,Attributes attributes) throws SAXException {
			// The buffer is replaced only when it holds text, so each element's text starts fresh
			// while an empty buffer is reused.
			if(text==null || text.length()!=0)	{
				text=new StringBuffer();
			}
			switch(state) {
				case BASE:{
					if(localName.equals("slide")) {state=State.SLIDE;}
					else if(localName.equals("slidesequence")) {state=State.SLIDESEQUENCE;}
					else if(localName.equals("error")) {state=State.ERROR;}
				break;}
				case SLIDE:{if(localName.equals("slidesequence")) {state=State.SLIDESEQUENCE;}
				break;}
				default: break;
			}
		}
	}
	

	
	public void parseFlipperData(ByteArrayInputStream flipperData) {
		try {
			XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
			// Namespace processing fills localName, which the handler compares against.
			reader.setFeature("http://xml.org/sax/features/namespaces", true);
			// external entities are never loaded
			reader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
	        reader.setContentHandler(new XMLHandler());
	        reader.parse(new InputSource(flipperData));
		} catch (ParserConfigurationException e) {

		} catch (SAXException e) {

		} catch (IOException e) {

		}
	}
}
