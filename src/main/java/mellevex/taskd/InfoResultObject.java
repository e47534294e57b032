package mellevex.taskd;

/**
 * Holds a line of content together with the number of the line it was found in
 */
class InfoResultObject
{
	private String m_content;
	private int m_lineCou;
	
        public InfoResultObject(String mContent, int mLineCou)
	{
		m_content=mContent;
		m_lineCou=mLineCou;
	}

	public String getContent() {
		return m_content;
	}
	public void setContent(String mContent) {
		m_content = mContent;
	}
	public int getLineCou() {
		return m_lineCou;
	}
	public void setLineCou(int mLineCou) {
		m_lineCou = mLineCou;
	}

}
