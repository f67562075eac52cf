/*
 * Wraps an HTTP response so getWriter hands out a PrintWriter over a supplied Writer, or the
 * response's own writer when that Writer is null; other calls reach the wrapped response.
 */
package com.telmerex.web.jsp;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class ResponseWrapper extends HttpServletResponseWrapper
{

	public ResponseWrapper(HttpServletResponse response, Writer out) throws IOException
	{
		super(response);
		if(out != null)
		{
			writer = new PrintWriter(out);
		} else
		{
			writer = response.getWriter();
		}
	}

	public PrintWriter getWriter() throws IOException
	{
		return writer;
	}

	private PrintWriter writer;
}
