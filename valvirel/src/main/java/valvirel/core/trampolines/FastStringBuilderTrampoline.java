/*
 * Intercepts calls to java.lang.StringBuilder methods. Each InvokeHookFor annotation gives the
 * exact JVM method a static method here stands in for. Each hook asks TaintTrampoline about the
 * builder and, where there is one, the argument. If the answer clears them, it calls the ordinary
 * StringBuilder method; otherwise it hands the same arguments to the matching abstract *Impl
 * method of the shared instance in impl. CharSequence and Object hooks first narrow the argument
 * to a concrete type and reuse the typed hooks, and the Appendable-typed hooks forward to their
 * StringBuilder-typed twins, so every kind of value is checked by one route per type.
 */
package valvirel.core.trampolines;

import java.io.IOException;

import valvirel.core.recompiler.InvokeHookFor;

@SuppressWarnings("unused")
public abstract class FastStringBuilderTrampoline  extends BootstrapTrampoline{
	/**
	 * Shared delegate for every static hook below. Only the first subclass instance ever
	 * constructed is stored; tainted-path calls dereference it, so such an instance must exist
	 * before any hook takes that path.
	 */
	protected static FastStringBuilderTrampoline impl;
	
	/**
	 * First construction wins: later subclass instances leave impl unchanged, so only one
	 * implementation receives delegated calls process-wide.
	 */
	protected FastStringBuilderTrampoline() {
		if (null == impl) {
			impl = this;
		}
	}
	
	/**
	 * Returns the shared static delegate, which may be a different object from this when several
	 * subclasses were constructed.
	 */
	final protected FastStringBuilderTrampoline getImpl() {
		return impl;
	}
	
	/**
	 * Each *Impl method takes the target builder first, followed by the original call's arguments
	 * in order, and is reached only from the tainted branch of its hook. Whatever it returns is
	 * passed straight back as the hooked call's result.
	 */
	abstract protected StringBuilder append_StringImpl (StringBuilder sb,String str);
	abstract protected StringBuilder append_StringBuilderImpl (StringBuilder sb,StringBuilder str);
	abstract protected StringBuilder append_StringBufferImpl (StringBuilder sb,StringBuffer str);
	abstract protected StringBuilder append_CharSequenceImpl (StringBuilder sb,CharSequence str);
	abstract protected StringBuilder append_CharSequenceImpl (StringBuilder sb,CharSequence str,int start,int end);
	abstract public StringBuilder append_StringImpl (StringBuilder sb,String str,int start,int end);
	abstract public StringBuilder append_StringBuilderImpl (StringBuilder sb,StringBuilder str,int start,int end);
	abstract protected StringBuilder append_StringBufferImpl (StringBuilder sb,StringBuffer str,int start,int end);
	abstract protected StringBuilder append_charArrayImpl (StringBuilder sb,char[] str);
	abstract protected StringBuilder append_charArrayImpl (StringBuilder sb,char[] str,int offset,int len);
	abstract protected StringBuilder append_booleanImpl (StringBuilder sb,boolean b);
	abstract protected StringBuilder append_charImpl (StringBuilder sb,char c);
	abstract protected StringBuilder append_intImpl (StringBuilder sb,int i);
	abstract protected StringBuilder append_longImpl (StringBuilder sb,long lng);
	abstract protected StringBuilder append_floatImpl (StringBuilder sb,float f);
	abstract protected StringBuilder append_doubleImpl (StringBuilder sb,double d);
	abstract protected StringBuilder appendCodePointImpl (StringBuilder sb, int codePoint);
	abstract protected StringBuilder deleteImpl (StringBuilder sb,int start, int end);
	abstract protected StringBuilder deleteCharAtImpl (StringBuilder sb,int index);
	abstract protected StringBuilder replace_StringImpl (StringBuilder sb,int start, int end, String str);
	abstract protected StringBuilder insert_charArrayImpl (StringBuilder sb,int index, char[] str, int offset,int len);
	abstract protected StringBuilder insert_StringImpl (StringBuilder sb,int offset, String str);
	abstract protected StringBuilder insert_charArrayImpl (StringBuilder sb,int offset, char[] str);
	abstract protected StringBuilder insert_CharSequenceImpl (StringBuilder sb, int dstOffset, CharSequence s);
	abstract protected StringBuilder insert_StringBuilderImpl (StringBuilder sb, int dstOffset, StringBuilder s);
	abstract protected StringBuilder insert_StringBufferImpl (StringBuilder sb, int dstOffset, StringBuffer s);
	abstract protected	StringBuilder insert_CharSequenceImpl (StringBuilder sb, int dstOffset, CharSequence s,int start,int end);
	abstract protected StringBuilder insert_StringImpl (StringBuilder sb, int dstOffset, String s,int start,int end);
	abstract protected StringBuilder insert_StringBuilderImpl (StringBuilder sb, int dstOffset, StringBuilder s,int start,int end);
	abstract protected StringBuilder insert_StringBufferImpl (StringBuilder sb, int dstOffset, StringBuffer s,int start,int end);
	abstract protected StringBuilder insert_booleanImpl (StringBuilder sb,int index, boolean b);
	abstract protected StringBuilder insert_charImpl (StringBuilder sb,int index, char c);
	abstract protected StringBuilder insert_intImpl (StringBuilder sb,int index, int i);
	abstract protected StringBuilder insert_longImpl (StringBuilder sb,int index, long lng);
	abstract protected StringBuilder insert_floatImpl (StringBuilder sb,int index, float f);
	abstract protected StringBuilder insert_doubleImpl (StringBuilder sb,int index, double d);
	abstract protected StringBuilder reverseImpl (StringBuilder sb);
	abstract public String toStringImpl (StringBuilder sb);
	abstract protected String substringImpl (StringBuilder sb,int start, int end);
	abstract protected CharSequence subSequenceImpl (StringBuilder sb,int start, int end);
	abstract protected String substringImpl (StringBuilder sb,int start);
	abstract protected void setCharAtImpl (StringBuilder sb,int index, char ch);
	abstract protected void setLengthImpl (StringBuilder sb,int newLength);
	abstract protected void trimToSizeImpl (StringBuilder sb);
	abstract protected void getCharsImpl (StringBuilder sb,int srcBegin, int srcEnd, char dst[], int dstBegin);
	
	/**
	 * Converts the object with FastStringTrampoline.valueOf and then goes through append_String,
	 * so the String taint check decides the route rather than the object's own type.
	 */
	@InvokeHookFor(method="java/lang/StringBuilder.append(Ljava/lang/Object;)Ljava/lang/StringBuilder;")
	public static StringBuilder append_Object(StringBuilder sb,Object obj) {
	    return append_String(sb,FastStringTrampoline.valueOf(obj));
	  }

	
	
	/**
	 * Same narrowing as append_Object, but it reuses the String insert hook at the given index.
	 */
	@InvokeHookFor(method="java/lang/StringBuilder.insert(ILjava/lang/Object;)Ljava/lang/StringBuilder;")
	public static StringBuilder insert_Object(StringBuilder sb,int index, Object obj) {
	    return insert_String(sb,index,FastStringTrampoline.valueOf(obj));
	  }
	
	
	@InvokeHookFor(method="java/lang/StringBuilder.append(Ljava/lang/String;)Ljava/lang/StringBuilder;")
	public static StringBuilder append_String(StringBuilder sb,String str) {
	    // A null str skips the taint query entirely and takes the plain path, where
	    // StringBuilder.append appends the four characters "null". The delegate is used only for a
	    // non-null str for which isNotTainted(str, sb) returns false.
	    if (null != str && !TaintTrampoline.isNotTainted(str,sb)) {
	      return impl.append_StringImpl(sb,str);
	    }
	    else return sb.append(str);
	  }
	 
	  
	  

	  /**
	   * Same rule as append_String, applied to a StringBuilder argument. A null argument again
	   * appends "null".
	   */
	  @InvokeHookFor(method="java/lang/StringBuilder.append(Ljava/lang/StringBuilder;)Ljava/lang/StringBuilder;")
	  public static StringBuilder append_StringBuilder(StringBuilder sb,StringBuilder str) {
	    if (null != str && !TaintTrampoline.isNotTainted(str,sb)) {
	      return impl.append_StringBuilderImpl(sb,str);
	    }
	    else return sb.append(str);
	  }
	 
	  

	  @InvokeHookFor(method="java/lang/StringBuilder.append(Ljava/lang/StringBuffer;)Ljava/lang/StringBuilder;")
	  public static StringBuilder append_StringBuffer(StringBuilder sb,StringBuffer str) {
	    // For StringBuffer arguments the builder is passed to isNotTainted first and the buffer
	    // second; a null buffer still takes the plain append.
	    if (null != str && !TaintTrampoline.isNotTainted(sb,str)) {
	      return impl.append_StringBufferImpl(sb,str);
	    }
	    else return sb.append(str);
	  }
	 
	  

	  @InvokeHookFor(method="java/lang/StringBuilder.append(Ljava/lang/CharSequence;)Ljava/lang/StringBuilder;")
	  public static StringBuilder append_CharSequence(StringBuilder sb,CharSequence str) {

	    // String, StringBuilder and StringBuffer are final classes, so the exact getClass
	    // comparisons below match the same objects an instanceof test would. Each match reroutes
	    // to the typed hook so its taint rule applies.
	    if (null != str) {

	      Class clazz = str.getClass();
	      if (String.class == clazz) {
	        return append_String(sb,(String)str);
	      }
	    	
	      if (StringBuilder.class == clazz) {
	          return append_StringBuilder(sb,(StringBuilder)str);
	        }
	      if (StringBuffer.class == clazz) {
	        return append_StringBuffer(sb,(StringBuffer)str);
	      }
	      
	      // values inserted into to untainted string builder cannot be tainted
	      if (TaintTrampoline.isTainted(sb)) return impl.append_CharSequenceImpl(sb,str);
	    }
	      return sb.append(str);
	  }
	 
	  

	  /**
	   * Range form of the CharSequence dispatcher: start is inclusive and end exclusive. For
	   * example, "hello" with start 1 and end 4 appends "ell". The same type narrowing and
	   * isTainted(sb) fallback as the one-argument form apply.
	   */
	  @InvokeHookFor(method="java/lang/StringBuilder.append(Ljava/lang/CharSequence;II)Ljava/lang/StringBuilder;")
	  public static StringBuilder append_CharSequence(StringBuilder sb,CharSequence str, int start, int end) {

	    if (null != str) {
	      Class clazz = str.getClass();
	      if (String.class == clazz) {
	        return append_String(sb,(String)str, start, end);
	      }
	      if (StringBuilder.class == clazz) {
	          return append_StringBuilder(sb,(StringBuilder)str, start, end);
	      }
	      if (StringBuffer.class == clazz) {
	          return append_StringBuffer(sb,(StringBuffer)str, start, end);
	      }
	      
	      // values inserted into to untainted string builder cannot be tainted
	      if (TaintTrampoline.isTainted(sb)) return impl.append_CharSequenceImpl(sb,str, start, end);
	    }
	    return sb.append(str, start, end);
	  }

	/**
	 * Carries no hook annotation. In this class it is reached only from the range CharSequence
	 * dispatcher, which has already narrowed the argument to String.
	 */
	public static final StringBuilder append_String (StringBuilder sb,String str,int start,int end) {
	    if (null != str && !TaintTrampoline.isNotTainted(str,sb)) {
	      return impl.append_StringImpl(sb,str, start, end);
	    }
	    else return sb.append(str, start, end);
	  }
	 
	  

	  /**
	   * Range variant for StringBuilder arguments; its query passes the builder first and the
	   * source second.
	   */
	  public static final StringBuilder append_StringBuilder (StringBuilder sb,StringBuilder str,int start,int end) {

	    if (null != str && !TaintTrampoline.isNotTainted(sb,str)) {
	      return impl.append_StringBuilderImpl(sb,str, start, end);
	    }
	    else return sb.append(str, start, end);
	  }
	 
	  
	  /**
	   * Range variant for StringBuffer arguments, with the same argument order in its query.
	   */
	  public static final StringBuilder append_StringBuffer (StringBuilder sb,StringBuffer str,int start,int end) {

		    if (null != str && !TaintTrampoline.isNotTainted(sb,str)) {
		      return impl.append_StringBufferImpl(sb,str, start, end);
		    }
		    else return sb.append(str, start, end);
		  }
		 

		  @InvokeHookFor(method="java/lang/StringBuilder.append([C)Ljava/lang/StringBuilder;")
		  public static StringBuilder append_charArray(StringBuilder sb,char[] str) {

		  // Char arrays are checked with isMaybeTainted(sb, str). The plain append runs only when
		  // that returns false; otherwise the delegate receives the whole array.
		  if (!TaintTrampoline.isMaybeTainted(sb,str)) {
		      return sb.append(str);
		    }
		    else return impl.append_charArrayImpl(sb,str);
		  }

		  @InvokeHookFor(method="java/lang/StringBuilder.append([CII)Ljava/lang/StringBuilder;")
		  public static StringBuilder append_charArray(StringBuilder sb,char[] str, int offset, int len) {
		  

		    // Sub-array form: offset is the first index copied and len the count. For example,
		    // offset 2 and len 3 appends str[2], str[3] and str[4].
		    if (!TaintTrampoline.isMaybeTainted(sb,str)) {
		      return sb.append(str, offset, len);
		    }
		    else return impl.append_charArrayImpl(sb,str,offset, len);
		  } 
		  

		  @InvokeHookFor(method="java/lang/StringBuilder.append(Z)Ljava/lang/StringBuilder;")
		  public static StringBuilder append_boolean(StringBuilder sb,boolean b) {
		 
		    // A primitive argument has no object that could carry taint, so only the builder's own
		    // state chooses the route. This pattern repeats for char, int, long, float, double and
		    // appendCodePoint.
		    if (TaintTrampoline.isNotTainted(sb))  return sb.append(b);
		    else return impl.append_booleanImpl(sb,b);
		  }

		  @InvokeHookFor(method="java/lang/StringBuilder.append(C)Ljava/lang/StringBuilder;")
		  public static StringBuilder append_char(StringBuilder sb,char c) {

		    if (TaintTrampoline.isNotTainted(sb)) return sb.append(c);
		    else return impl.append_charImpl(sb,c);
		  }

		  @InvokeHookFor(method="java/lang/StringBuilder.append(I)Ljava/lang/StringBuilder;")
		  public static StringBuilder append_int(StringBuilder sb,int i) {

		    if (TaintTrampoline.isNotTainted(sb))  return sb.append(i);
		    else return impl.append_intImpl(sb,i);
		  }

		  @InvokeHookFor(method="java/lang/StringBuilder.append(J)Ljava/lang/StringBuilder;")
		  public static StringBuilder append_long(StringBuilder sb,long lng) {

		    if (TaintTrampoline.isNotTainted(sb)) return sb.append(lng);
		    else return impl.append_longImpl(sb,lng);
		  }

		  @InvokeHookFor(method="java/lang/StringBuilder.append(F)Ljava/lang/StringBuilder;")
		  public static StringBuilder append_float(StringBuilder sb,float f) {

		    if (TaintTrampoline.isNotTainted(sb)) return sb.append(f);
		    else return impl.append_floatImpl(sb,f);
		  }

		  @InvokeHookFor(method="java/lang/StringBuilder.append(D)Ljava/lang/StringBuilder;")
		  public static StringBuilder append_double(StringBuilder sb,double d) {

		    if (TaintTrampoline.isNotTainted(sb)) return sb.append(d);
		    else return impl.append_doubleImpl(sb,d);
		  }

		  @InvokeHookFor(method="java/lang/StringBuilder.appendCodePoint(I)Ljava/lang/StringBuilder;")
		  public static StringBuilder appendCodePoint(StringBuilder sb,int codePoint) {

			    // A supplementary code point adds two chars (a surrogate pair) to the builder,
			    // other code points add one. Either way only the builder is checked.
			    if (TaintTrampoline.isNotTainted(sb)) return sb.appendCodePoint(codePoint);
			    else return impl.appendCodePointImpl(sb,codePoint);
			  }
		  

		  @InvokeHookFor(method="java/lang/StringBuilder.delete(II)Ljava/lang/StringBuilder;")
		  public static StringBuilder delete(StringBuilder sb,int start, int end) {
			  // Deleting [start, end) shifts every later character left by end - start. For
			  // example, delete(1, 3) on "abcde" leaves "ade". A tainted builder therefore goes to
			  // the delegate rather than being edited directly.
			  if (TaintTrampoline.isNotTainted(sb)) return sb.delete(start, end);
			  else return impl.deleteImpl(sb,start, end);
		  }

		  @InvokeHookFor(method="java/lang/StringBuilder.deleteCharAt(I)Ljava/lang/StringBuilder;")
		  public static StringBuilder deleteCharAt(StringBuilder sb,int index) {
			  // Removes one char and shifts the rest left by one, with the same builder-only
			  // routing as delete.
			  if (TaintTrampoline.isNotTainted(sb)) return sb.deleteCharAt(index);
			  else return impl.deleteCharAtImpl(sb,index);
		  }

		  @InvokeHookFor(method="java/lang/StringBuilder.replace(IILjava/lang/String;)Ljava/lang/StringBuilder;")
		  public static StringBuilder replace_String(StringBuilder sb,int start, int end, String str) {

		    // Routing depends on the replacement string, as in append_String. A null str goes to
		    // the plain StringBuilder.replace.
		    if (null != str && !TaintTrampoline.isNotTainted(str,sb)) {
		      return impl.replace_StringImpl(sb,start, end, str);
		    }
		    else return  sb.replace(start, end, str);
		  }

		  @InvokeHookFor(method="java/lang/StringBuilder.insert(I[CII)Ljava/lang/StringBuilder;")
		  public static StringBuilder insert_charArray(StringBuilder sb,int index, char[] str, int offset,int len) {

		    // Sub-array insert at index, routed by isMaybeTainted(sb, str) as in the char-array
		    // appends.
		    if (!TaintTrampoline.isMaybeTainted(sb,str)) {
		      return sb.insert(index, str, offset, len);
		    }
		    else return impl.insert_charArrayImpl(sb,index, str, offset, len);
		  }

		  @InvokeHookFor(method="java/lang/StringBuilder.insert(ILjava/lang/String;)Ljava/lang/StringBuilder;")
		  public static StringBuilder insert_String(StringBuilder sb,int offset, String str) {
		 
		    // A null str inserts "null" at offset on the plain path. A non-null str that fails
		    // isNotTainted(str, sb) goes to the delegate.
		    if (null != str && !TaintTrampoline.isNotTainted(str,sb)) {
		      return impl.insert_StringImpl(sb,offset, str);
		    }
		    else return sb.insert(offset, str);
		  }

		  @InvokeHookFor(method="java/lang/StringBuilder.insert(I[C)Ljava/lang/StringBuilder;")
		  public static StringBuilder insert_charArray(StringBuilder sb,int offset, char[] str) {

		    // Whole-array insert, using the same isMaybeTainted route as the other char-array
		    // hooks.
		    if (!TaintTrampoline.isMaybeTainted(sb,str)) {
		      return sb.insert(offset, str);
		    }
		    else return impl.insert_charArrayImpl(sb,offset, str);
		  }

		  @InvokeHookFor(method="java/lang/StringBuilder.insert(ILjava/lang/CharSequence;)Ljava/lang/StringBuilder;")
		  public static StringBuilder insert_CharSequence(StringBuilder sb,int dstOffset, CharSequence str) {

		    // Insert counterpart of the CharSequence dispatcher: the exact-class checks send the
		    // argument to the typed insert helpers, and other types reach the delegate only when
		    // isTainted(sb) is true.
		    if (null != str) {

		      Class clazz = str.getClass();
		      if (String.class == clazz) {
		        return insert_String(sb,dstOffset, (String)str);
		      }
		      if (StringBuilder.class == clazz) {
		          return insert_StringBuilder(sb,dstOffset, (StringBuilder)str);
		        }
		      if (StringBuffer.class == clazz) {
		        return insert_StringBuffer(sb,dstOffset, (StringBuffer)str);
		      }
		      

		      
		      // values inserted into to untainted string builder cannot be tainted
		      if (TaintTrampoline.isTainted(sb)) return impl.insert_CharSequenceImpl(sb,dstOffset, str);
		    }
		      return sb.insert(dstOffset, str);
		  }
		 
		  

		  /**
		   * Reached only through the dispatcher above. StringBuilder has no insert overload taking
		   * a StringBuilder, so the plain call resolves to insert(int, CharSequence).
		   */
		  public static StringBuilder insert_StringBuilder(StringBuilder sb,int dstOffset, StringBuilder str) {

		    if (null != str && !TaintTrampoline.isNotTainted(str,sb)) {
		      return impl.insert_StringBuilderImpl(sb,dstOffset, str);
		    }
		    else return sb.insert(dstOffset, str);
		  }
		 
		  

		  /**
		   * Same as insert_StringBuilder but for a StringBuffer source. The query passes the
		   * builder first, and the plain call resolves to the CharSequence overload.
		   */
		  public static StringBuilder insert_StringBuffer(StringBuilder sb,int dstOffset, StringBuffer str) {

		    if (null != str && !TaintTrampoline.isNotTainted(sb,str)) { 
		      return impl.insert_StringBufferImpl(sb,dstOffset, str);
		    }
		    else return sb.insert(dstOffset, str);
		  }
		 

		  /**
		   * Inserts str's chars from start up to end at dstOffset. For example, inserting "wxyz"
		   * with start 1 and end 3 at offset 0 of "ab" gives "xyab".
		   */
		  @InvokeHookFor(method="java/lang/StringBuilder.insert(ILjava/lang/CharSequence;II)Ljava/lang/StringBuilder;")
		  public static StringBuilder insert_CharSequence(StringBuilder sb,int dstOffset, CharSequence str, int start, int end) {

		    if (null != str) {

		      Class clazz = str.getClass();
		      if (String.class == clazz) {
		        return insert_String(sb,dstOffset, (String)str, start, end);
		      }
		      if (StringBuilder.class == clazz) {
		          return insert_StringBuilder(sb,dstOffset, (StringBuilder)str, start, end);
		      }
		      if (StringBuffer.class == clazz) {
		        return insert_StringBuffer(sb,dstOffset, (StringBuffer)str, start, end);
		      }
		      
		      // values inserted into to untainted string builder cannot be tainted
		      if (TaintTrampoline.isTainted(sb)) return impl.insert_CharSequenceImpl(sb,dstOffset, str, start, end);
		    }
		    return sb.insert(dstOffset, str, start, end);
		  }
		 

		  /**
		   * No String range overload exists on StringBuilder, so the plain call binds to
		   * insert(int, CharSequence, int, int).
		   */
		  public static StringBuilder insert_String(StringBuilder sb,int dstOffset, String str, int start, int end) {

		    if (null != str && !TaintTrampoline.isNotTainted(str,sb)) {  
		      return impl.insert_StringImpl(sb,dstOffset, str, start, end);
		    }
		    else return sb.insert(dstOffset, str, start, end);
		  }
		 

		  /**
		   * Range insert of a StringBuilder source, checked in the same order as insert_String.
		   */
		  public static StringBuilder insert_StringBuilder(StringBuilder sb,int dstOffset, StringBuilder str, int start, int end) {

		    if (null != str && !TaintTrampoline.isNotTainted(str,sb)) {    
		      return impl.insert_StringBuilderImpl(sb,dstOffset, str, start, end);
		    }
		    else return sb.insert(dstOffset, str, start, end);
		  }
		 

		  /**
		   * Range insert of a StringBuffer source, with the builder passed to the query first.
		   */
		  public static StringBuilder insert_StringBuffer(StringBuilder sb,int dstOffset, StringBuffer str, int start, int end) {

		    if (null != str && !TaintTrampoline.isNotTainted(sb,str)) {    
		      return impl.insert_StringBufferImpl(sb,dstOffset, str, start, end);
		    }
		    else return sb.insert(dstOffset, str, start, end);
		  }


		  @InvokeHookFor(method="java/lang/StringBuilder.insert(IZ)Ljava/lang/StringBuilder;")
		  public static StringBuilder insert_boolean(StringBuilder sb,int index, boolean b) {

		    // Primitive inserts mirror the primitive appends: only the builder's state is queried,
		    // and the value's text form is placed at index.
		    if (TaintTrampoline.isNotTainted(sb)) return sb.insert(index, b);
		    else return impl.insert_booleanImpl(sb,index, b);
		  }

		  @InvokeHookFor(method="java/lang/StringBuilder.insert(IC)Ljava/lang/StringBuilder;")
		  public static StringBuilder insert_char(StringBuilder sb,int index, char c) {

		    if (TaintTrampoline.isNotTainted(sb)) return sb.insert(index, c);
		    else return impl.insert_charImpl(sb,index, c);
		  }

		  @InvokeHookFor(method="java/lang/StringBuilder.insert(II)Ljava/lang/StringBuilder;")
		  public static StringBuilder insert_int(StringBuilder sb,int index, int i) {

		    if (TaintTrampoline.isNotTainted(sb)) return sb.insert(index, i);
		    else return impl.insert_intImpl(sb,index, i);
		  }

		  @InvokeHookFor(method="java/lang/StringBuilder.insert(IJ)Ljava/lang/StringBuilder;")
		  public static StringBuilder insert_long(StringBuilder sb,int index, long lng) {

		    if (TaintTrampoline.isNotTainted(sb)) return sb.insert(index, lng);
		    else return impl.insert_longImpl(sb,index, lng);
		  }

		  @InvokeHookFor(method="java/lang/StringBuilder.insert(IF)Ljava/lang/StringBuilder;")
		  public static StringBuilder insert_float(StringBuilder sb,int index, float f) {

		    if (TaintTrampoline.isNotTainted(sb)) return sb.insert(index, f);
		    else return impl.insert_floatImpl(sb,index, f);
		  }

		  @InvokeHookFor(method="java/lang/StringBuilder.insert(ID)Ljava/lang/StringBuilder;")
		  public static StringBuilder insert_double(StringBuilder sb,int index, double d) {

		    if (TaintTrampoline.isNotTainted(sb)) return sb.insert(index, d);
		    else return impl.insert_doubleImpl(sb,index, d);
		  }

		  /**
		   * Reversal moves every character, so a tainted builder is reversed by the delegate
		   * rather than in place. In the plain StringBuilder.reverse, surrogate pairs keep their
		   * order.
		   */
		  @InvokeHookFor(method="java/lang/StringBuilder.reverse()Ljava/lang/StringBuilder;")
		  public static StringBuilder reverse(StringBuilder sb) {

		    if (TaintTrampoline.isNotTainted(sb)) return sb.reverse();
		    else return impl.reverseImpl(sb);
		  }

  @InvokeHookFor(method="java/lang/StringBuilder.toString()Ljava/lang/String;")
  public static String toString(StringBuilder sb) {

    // Produces the builder's String. When the builder is not cleared by isNotTainted, the String
    // comes from the delegate rather than from StringBuilder.toString.
    if (TaintTrampoline.isNotTainted(sb)) return sb.toString();
    else return impl.toStringImpl(sb);
  }

  @InvokeHookFor(method="java/lang/StringBuilder.substring(II)Ljava/lang/String;")
  public static String substring(StringBuilder sb,int start, int end) {

    // Returns chars [start, end) as a new String. For example, substring(1, 3) on "abcd" gives
    // "bc".
    if (TaintTrampoline.isNotTainted(sb)) return sb.substring(start, end);
    else return impl.substringImpl(sb,start, end);
  }

  @InvokeHookFor(method="java/lang/StringBuilder.subSequence(II)Ljava/lang/CharSequence;")
  public static CharSequence subSequence(StringBuilder sb,int start, int end) {

    // Returns the same characters as the matching substring, typed as CharSequence.
    if (TaintTrampoline.isNotTainted(sb)) return sb.subSequence(start, end);
    else return impl.subSequenceImpl(sb,start, end);
  }

  @InvokeHookFor(method="java/lang/StringBuilder.substring(I)Ljava/lang/String;")
  public static String substring(StringBuilder sb,int start) {

    // Returns chars from start to the builder's current length.
    if (TaintTrampoline.isNotTainted(sb)) return sb.substring(start);
    else return impl.substringImpl(sb,start);
  }

  @InvokeHookFor(method="java/lang/StringBuilder.setCharAt(IC)V")
  public static void setCharAt(StringBuilder sb,int index, char ch) {

    // The explicit return keeps the fast path from also running the delegate. Each void hook below
    // follows this shape.
    if (TaintTrampoline.isNotTainted(sb)) {
    	  sb.setCharAt(index, ch);
      return;
    }
    else impl.setCharAtImpl(sb, index, ch);
  }

  @InvokeHookFor(method="java/lang/StringBuilder.setLength(I)V")
  public static void setLength(StringBuilder sb,int newLength) {

    if (TaintTrampoline.isNotTainted(sb)) {
    	  sb.setLength(newLength);
      return;
    }
    else impl.setLengthImpl(sb, newLength);
  }

  @InvokeHookFor(method="java/lang/StringBuilder.trimToSize()V")
  public static void trimToSize(StringBuilder sb) {

    // Only reduces spare capacity; the content stays unchanged on the plain path.
    if (TaintTrampoline.isNotTainted(sb)) {
    	  sb.trimToSize();
      return;
    }
    else impl.trimToSizeImpl(sb);
  }
  
  
  /**
   * Matches call sites whose descriptor returns Appendable and forwards to the StringBuilder-typed
   * hook. The parameter named impl is the builder and hides the static field of that name inside
   * these methods. IOException is declared to match Appendable's signatures.
   */
  @InvokeHookFor(method="java/lang/StringBuilder.append(C)Ljava/lang/Appendable;")
  public static Appendable Appendable_append_char(StringBuilder impl,char c) throws IOException {
    return FastStringBuilderTrampoline.append_char(impl, c);
  }

  
  /**
   * Forwards the range form, so the CharSequence type narrowing and taint routing are identical
   * for both descriptors.
   */
  @InvokeHookFor(method="java/lang/StringBuilder.append(Ljava/lang/CharSequence;II)Ljava/lang/Appendable;")
  public static Appendable Appendable_append_CharSequence(StringBuilder impl,CharSequence cs,int start, int end) throws IOException {
    return FastStringBuilderTrampoline.append_CharSequence(impl, cs, start, end);
 }

  
  /**
   * Forwards the one-argument CharSequence form in the same way.
   */
  @InvokeHookFor(method="java/lang/StringBuilder.append(Ljava/lang/CharSequence;)Ljava/lang/Appendable;")
  public static Appendable Appendable_append_CharSequence(StringBuilder impl,CharSequence cs) throws IOException {
    return FastStringBuilderTrampoline.append_CharSequence(impl, cs);
  }
  
  
 
 @InvokeHookFor(method="java/lang/StringBuilder.getChars(II[CI)V")
  public static void getChars(StringBuilder sb,int srcBegin, int srcEnd, char dst[], int dstBegin) {
     // The copy always happens first, so dst is filled whatever the taint state. For example,
     // srcBegin 2, srcEnd 5 and dstBegin 0 copy three chars into dst[0] to dst[2].
     sb.getChars(srcBegin, srcEnd, dst, dstBegin);
     // The delegate is consulted only when the header-tracing flag is on and isMaybeTainted(sb,
     // dst) holds. It runs after the copy, on a dst that already holds the copied chars.
     if (TaintTrampoline.USE_OBJECT_HEADER_TRACING) {
    	 if (TaintTrampoline.isMaybeTainted(sb, dst)) {
 	     impl.getCharsImpl(sb,srcBegin, srcEnd, dst, dstBegin);
    	 }
     }
  }
}
