/*
 * Walks a SOAP request template with JDOM and hands each input point to an InputOperation, editing
 * the document in place before writing it back. process parses the text, findSoapEnv finds each
 * soapenv-prefixed element other than Envelope, and processComplexType recurses through it, naming
 * inputs by joining element names with '|'. A comment reading 'zero or more repetitions' or
 * 'optional:' marks the next element as an array or an optional. Each step reports whether any
 * input was initialized, and parts that initialized nothing may be commented out or removed.
 */
package com.lanvezo.pas.content.commons.util.webservice.inputHandling;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.jdom.Attribute;
import org.jdom.Comment;
import org.jdom.Content;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Namespace;
import org.jdom.Parent;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class TemplateInputAnalyzer
{
	/**
	 * When true, complex types and arrays that initialize no input are cut from the output.
	 */
	boolean sendNullComplexTypes;
	public TemplateInputAnalyzer(boolean sendNullTypes) {
		sendNullComplexTypes = sendNullTypes;
	}

	public static Document read ( String toRead ) throws IOException, JDOMException
	{
		SAXBuilder s = new SAXBuilder();
		// do not resolve external entities or DTDs
		s.setFeature( "http://xml.org/sax/features/external-general-entities", false );
		s.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
		s.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
		StringReader reader = new StringReader( toRead );
		return s.build( reader );
	}
	
	public static String write ( Document xml ) throws IOException
	{
		StringWriter write = new StringWriter();
		XMLOutputter x = new XMLOutputter();
		x.output( xml, write );
		return write.getBuffer().toString();
	}

	/**
	 * Attributes valued '?' are passed with the element's full name; the element itself gets only
	 * the prefix, and only op.process decides the returned flag.
	 */
	private boolean processSimpleType( InputOperation op, Map<String, String> inputs, Element element, String beginning ) throws Exception
	{
		Iterator<Attribute> attribs = element.getAttributes().iterator();
		while( attribs.hasNext() )
		{
			Attribute curr = (Attribute) attribs.next();
			if ( curr.getValue().equals( "?" ) )
			{
				op.processAttribute( inputs, (Attribute)curr, getInputName( element, beginning ) );
			}
		}
		return op.process( inputs, element, beginning );
	}
	
	static String resolve( Map<String, String> inputs, String name )
	{
		String value = (String) inputs.get( name );
		if ( value == null )
		{
			value = "";
		}
		return value;
	}


	/**
	 * Only child elements count, so an element holding just text is simple.
	 */
	private boolean isSimple( Element e )
	{
		return e.getChildren().size() <= 0;
	}

	static String getInputName( Attribute e, String beginning )
	{
		if ( beginning == null || beginning.length() == 0 )
		{
			return e.getName();
		}
		else
		{
			return beginning + "|" + e.getName();
		}
	}
	
	static String getInputName( Element e, String beginning )
	{
		if ( beginning == null || beginning.length() == 0 )
		{
			return e.getName();
		}
		else
		{
			return beginning + "|" + e.getName();
		}
	}
	
	/**
	 * Helper function to remove a section and comment out the xml within.
	 */
	public void remove( Content found, String name ) throws Exception {
		// An element is emptied, stripped of its namespace and replaced at its own index by a
		// comment of its compact serialized tag; one with no parent element is emptied but stays.
		// Other content is detached, and a failed detach throws.
		if ( found instanceof Element )
		{
			XMLOutputter xml = new XMLOutputter();
			Format f = Format.getCompactFormat();
			f.setExpandEmptyElements( false );
			xml.setFormat( f );
			Element p = found.getParentElement();
			Element e = (Element)found;
			e.setNamespace( Namespace.NO_NAMESPACE );
			e.removeContent();
			Comment c = new Comment( xml.outputString( e ) );
			if ( p != null ) p.setContent( p.indexOf( found ), c );
		}
		else
		{
			Parent p = found.getParent();
			if ( !p.removeContent( found ) ) throw new Exception( "Unable to remove array with no inputs " + name + " from the xml" );
		}
	}
	
	private boolean processComplexType( InputOperation op, Map<String, String> inputs, Element element, String beginning ) throws Exception
	{
		// A snapshot keeps the walk stable while copies are appended and elements are swapped for
		// comments; sharing the iterator lets comment handlers consume the element after them.
		Object[] array = element.getContent().toArray(new Content[0]);
		ArrayIterator iter = new ArrayIterator( array );
		boolean initialized = false;
		// A null prefix leaves this element's own name out, which keeps the soapenv element out of
		// input names; an empty prefix starts the path here.
		if ( beginning == null )
		{
			beginning = "";
		}
		else if ( beginning.length() == 0 )
		{
			beginning = element.getName();
		}
		else
		{
			beginning = beginning + "|" + element.getName();
		}
		while ( iter.hasNext() )
		{
			Content curr = (Content)iter.next();
			if ( curr instanceof Element )
			{
				Element currElement = (Element)curr;
				if ( isSimple( currElement ) )
				{
					// The non-short-circuit | makes every child get processed even after one was
					// initialized.
					initialized = initialized | processSimpleType( op, inputs, currElement, beginning );
				}
				else
				{
					initialized = initialized | processComplexType( op, inputs, currElement, beginning );
				}
			}
			if ( curr instanceof Comment )
			{
				initialized = initialized | processComment( op, inputs, (Comment)curr, (Iterator<Content>)iter, beginning );
			}
		}
		// do not send empty complex types
		if ( !initialized && sendNullComplexTypes )
		{
			// Each child element is first replaced by a comment at index 0, which the next round
			// removes as non-element content, so the element ends up empty.
			while ( element.getContent().size() > 0 )
			{
				Content curr = (Content)element.getContent().get( 0 );
				if ( curr instanceof Element )
				{
					remove( curr, beginning + "|" + ((Element) curr).getName() );
				}
				else
				{
					remove( curr, beginning + "|unknown content" );
				}
			}
		}
		return initialized;
	}
	
	/**
	 * Parses the digits before the first non-digit: '2|item|name' gives 2, while 'item|name' or
	 * digits too large for int throw NumberFormatException.
	 */
	private int getLeadingInt( String toConvert ) throws NumberFormatException
	{
		int index = 0;
		for ( index = 0; index < toConvert.length(); index++ )
		{
			if ( !Character.isDigit( toConvert.charAt( index ) ) )
			{
				toConvert = toConvert.substring( 0, index );
				break;
			}
		}
		if ( toConvert.length() == 0 )
		{
			throw new NumberFormatException( "Index had 0 length" );
		}
		return Integer.parseInt( toConvert );
	}
	
	private boolean convertInputNumber ( String name, String base, String inName ) throws Exception
	{
		// inName may match anywhere after the prefix, not only right after it, but only as a whole
		// part: "itemList" is not "item".
		if ( name.startsWith( base ) && ( name + "|" ).contains( "|" + inName + "|" ) )
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Collects distinct indexes: prefix 'order|', element 'item' and inputs order|2|item|name and
	 * order|0|item|id give 2 and 0; order|item|name has no leading digits and is skipped.
	 */
	private ArrayList<Integer> getArrayInputNumbers( InputOperation op, Map<String, String> inputMap, String baseName, String inName ) throws Exception
	{
		ArrayList<Integer> inputs = new ArrayList<Integer>();
		Iterator<String> entries = inputMap.keySet().iterator();
		while ( entries.hasNext() )
		{
			String name = (String)entries.next();
			if ( convertInputNumber( name, baseName, inName ) )
			{
				String end = name.substring( baseName.length() , name.length() );
				try
				{
					// Each index is taken once, however many fields it has.
					int index = getLeadingInt( end );
					if ( !inputs.contains( index ) ) inputs.add( index );
				}
				catch ( NumberFormatException e )
				{ // ignore it, was probably some non integer type at the baseName indicator.
					
				}
			}
		}
		return inputs;
	}

	private boolean processArray( InputOperation op, Map<String, String> inputMap, Iterator<Content> iter, String beginning ) throws Exception
	{
		boolean initialized = false;
		Element found = null;
		// Consumes the caller's iterator up to the first element after the marker, so the parent
		// loop does not process that element again.
		while ( iter.hasNext() )
		{
			Content curr = (Content)iter.next();
			if ( curr instanceof Element )
			{
				found = (Element)curr;
				break;
			}
		}
		
		if ( found != null )
		{
			String name = getInputName( found, beginning );
			ArrayList<Integer> inputs = getArrayInputNumbers( op, inputMap, beginning + "|", found.getName() );
			Collections.sort( inputs );
			// Sorted, so the element in place takes the lowest index and copies follow in
			// ascending order.
			if ( op.descendUndefined() && inputs.size() == 0 ) inputs.add( 0 );

			if ( inputs.size() == 0 )
			{ // this is the raw element
				// do not send undefined, nested elements
				if ( sendNullComplexTypes )
				{
					this.remove( found, name );
				}
				else if ( isSimple( found ) )
				{
					// Without trimming, the element is walked once under the plain prefix, with no
					// index in its names.
					initialized = initialized | processSimpleType( op, inputMap, found, beginning );
				}
				else
				{
					initialized = initialized | processComplexType( op, inputMap, found, beginning );
				}
			}
			else
			{
				// Copies are made from the element as it was before the first index filled it.
				Element unfilled = (Element)found.clone();
				for ( int count = 0; count < inputs.size(); count++ )
				{
					// The first index fills the original; each further one fills a clone of the
					// unfilled copy. Example: indexes [0, 2] fill found under order|0 and a clone
					// under order|2.
					Element toFill = count == 0 ? found : (Element)unfilled.clone();
					String processBegin = beginning + "|" + inputs.get( count );
					
					if ( isSimple( found ) )
					{
						initialized = initialized | processSimpleType( op, inputMap, toFill, processBegin );
					}
					else
					{
						initialized = initialized | processComplexType( op, inputMap, toFill, processBegin );
					}
					
					// Copies go to the end of the parent's content, not beside the original; the
					// parent's snapshot loop never revisits them.
					if ( count != 0 ) found.getParent().getContent().add( toFill );
				}
			}
		}
		if ( !initialized && sendNullComplexTypes && found != null )
		{
			this.remove( found, getInputName( found, beginning ) );
		}
		return initialized;
	}

	private Element getNextElement( Iterator<Content> iter )
	{
		Element found = null;
		while ( iter.hasNext() )
		{
			Content curr = (Content)iter.next();
			if ( curr instanceof Element )
			{
				found = (Element)curr;
				break;
			}
		}
		return found;
	}
	
	/**
	 * Unlike arrays, removal of an empty optional depends on the operation's trimNullOptional, not
	 * on sendNullComplexTypes.
	 */
	private boolean processOptional( InputOperation op, Map<String, String> inputMap, Iterator<Content> iter, String beginning ) throws Exception
	{
		boolean initialized = false;
		Element found = getNextElement( iter );
		if ( found != null )
		{
			String name = getInputName( found, beginning );
			if ( isSimple( found ) )
			{
				initialized = initialized | processSimpleType( op, inputMap, found, beginning );
			}
			else
			{
				initialized = initialized | processComplexType( op, inputMap, found, beginning );
			}
			// do not send null optional types
			if ( !initialized && op.trimNullOptional() )
			{
				this.remove( found, name );
			}
		}
		return initialized;
	}

	private boolean processComment( InputOperation op, Map<String,String> inputMap, Comment c, Iterator<Content> iter, String beginning ) throws Exception
	{
		boolean initialized = false;
		// Text is lowercased but not trimmed; arrays match on a prefix, optionals only on the
		// exact text, and any other comment initializes nothing.
		if ( c.getText().toLowerCase().startsWith( "zero or more repetitions" ) )
		{
			initialized = initialized | processArray( op, inputMap, iter, beginning );
		}
		else if ( c.getText().toLowerCase().equals( "optional:" ) )
		{
			initialized = initialized | processOptional( op, inputMap, iter, beginning );
		}
		return initialized;
	}

	private void processSoapEnv( InputOperation op, Map<String, String> inputs, Element element ) throws Exception
	{
		processComplexType( op, inputs, element, null );
	}

	/**
	 * op changes the parsed document in place, and the changed document is what gets written back.
	 */
	public String process( String rawTemplate, Map<String, String> inputs, InputOperation op ) throws Exception
	{
		Document template = read( rawTemplate );
		Iterator<Content> content = template.getContent().iterator();

		while ( content.hasNext() )
		{
			Content curr = content.next();
			if ( curr instanceof Element )
			{
				Element element = (Element)curr;
				findSoapEnv( op, inputs, element );
			}
		}
		String toSend = write( template );
		return toSend;
	}
	
	public String fillInputs( String rawTemplate, HashMap<String, String > inputs, boolean trimNullOptional ) throws Exception
	{
		return process( rawTemplate, inputs, new fillInput( trimNullOptional ) );
	}

	/**
	 * The empty map is the walk's inputs and is returned with whatever the getInputs operation put
	 * in it.
	 */
	public TreeMap<String, String> getInputs( String rawTemplate ) throws Exception
	{
		TreeMap<String, String> inputs = new TreeMap<String, String>();
		this.process( rawTemplate, inputs, new getInputs() );
		return inputs;
	}

	private void findSoapEnv( InputOperation op, Map<String, String> inputs, Element element ) throws Exception
	{
		String name = element.getName();

		// Only the prefix 'soapenv', compared in lowercase, matches; Envelope is searched through
		// rather than processed, and a matched element's children are not searched further.
		if ( element.getNamespacePrefix().toLowerCase().equals( "soapenv" ) && !name.toLowerCase().equals( "envelope" ) )
		{
			processSoapEnv( op, inputs, element );
		}
		else
		{
			Iterator<Content> iter = element.getContent().iterator();
			while ( iter.hasNext() )
			{
				Content curr = (Content)iter.next();
				if ( curr instanceof Element )
				{
					Element currElement = (Element)curr;
					findSoapEnv( op, inputs, currElement );
				}
			}
		}
	}
}
