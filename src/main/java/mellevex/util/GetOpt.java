package mellevex.util;

/**
 * POSIX getopt over an argument array. The option string lists the option letters; a letter followed by
 * ':' takes an argument (the rest of the word, or the next word): "s:f:H:E".
 * Options end at the first word that is not an option, or after the word "--".
 */
public class GetOpt
{
    private final String[] m_argv;
    private final String m_optstring;
    /**
     * m_index is the word being read; m_pos is the letter within it, and 0 means between words.
     */
    private int m_index = 0;
    private int m_pos = 0;
    private String m_argument;
    private int m_error = 0;

    /**
     * @param argv      the arguments
     * @param optstring the options, e.g. "s:f:H:E"
     */
    public GetOpt(String[] argv, String optstring)
    {
        m_argv = argv == null ? new String[0] : argv;
        m_optstring = optstring;
    }

    /**
     * Parses the next option.
     *
     * @return the option letter; "?" for an unknown option or a missing argument (getError() is then
     *         non-zero); null after the last option
     */
    public String getNextOption()
    {
        m_argument = null;
        if (m_pos == 0) {
            if (m_index >= m_argv.length)
                return null;
            String word = m_argv[m_index];
            // A lone "-" or a word not starting with '-' ends the options and stays at m_index for
            // the caller.
            if (word == null || word.length() < 2 || word.charAt(0) != '-')
                return null;
            if (word.equals("--")) {
                m_index++;
                return null;
            }
            m_pos = 1;
        }
        String word = m_argv[m_index];
        // Letters grouped in one word ("-Ef") come out one per call from the same word.
        char c = word.charAt(m_pos++);
        boolean atEnd = m_pos >= word.length();
        // ':' is never an option letter, even though it appears in the option string.
        int i = c == ':' ? -1 : m_optstring.indexOf(c);
        if (i < 0) {
            m_error++;
            c = '?';
        } else if (i + 1 < m_optstring.length() && m_optstring.charAt(i + 1) == ':') {
            if (!atEnd) {
                m_argument = word.substring(m_pos);
            } else if (m_index + 1 < m_argv.length) {
                m_argument = m_argv[++m_index];
            } else {
                m_error++;
                c = '?';
            }
            // An option that takes an argument always uses up the rest of its word.
            atEnd = true;
        }
        if (atEnd) {
            m_index++;
            m_pos = 0;
        }
        return String.valueOf(c);
    }

    /** @return the argument of the last option, or null */
    public String getArgument()
    {
        return m_argument;
    }

    /** @return the number of errors so far (unknown options, missing arguments); 0 where none */
    public int getError()
    {
        return m_error;
    }
}
