package mellevex.taskd;

/**
 * Holds a line of content together with the number of the line it was found in
 */
class InfoResultObject
{
	private String m_content;
	private int m_lineNumber;
	
        /**
         * Stores the content and line number exactly as given, without checking either.
         */
        public InfoResultObject(String mContent, int mLineNumber)
	{
		m_content=mContent;
		m_lineNumber=mLineNumber;
	}

	public String getContent() {
		return m_content;
	}
	public void setContent(String mContent) {
		m_content = mContent;
	}
	public int getLineNumber() {
		return m_lineNumber;
	}
	public void setLineNumber(int mLineNumber) {
		m_lineNumber = mLineNumber;
	}

}
