/*
 * Checks ActionContext's typed reading of values across the request, session and application
 * scopes, and its access to multipart uploads. Each test builds a context from a mock request
 * through getActionContext, and @After calls ActionContext.clean() after every test. context
 * assembles the multipart bodies that the upload test uses.
 */
package com.galnovex.f4.mvc.context;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.List;

import org.apache.commons.fileupload.FileItem;
import org.junit.After;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class ActionContextTest {

	@After
	public void clean() {
		ActionContext.clean();
	}

	@Test
	public void valuesByScopeAndType() throws Exception {
		MockHttpServletRequest req = new MockHttpServletRequest();
		req.setParameter("k", "param");
		req.setParameter("n", " 12 ");
		req.setParameter("d", "2020-01-02");
		req.setParameter("t", "2020-01-02 03:04:05");
		req.setParameter("blank", "  ");
		ActionContext ac = ActionContext.getActionContext(req, new MockHttpServletResponse());
		ac.setValue("k", "attr");
		// An attribute set with setValue wins over the request parameter of the same name.
		assertEquals("attr", ac.getValue("k", String.class, null));
		// " 12 " is trimmed and converted into each numeric type asked for.
		assertEquals((Integer) 12, ac.getValue("n", Integer.class, 0));
		assertEquals((Long) 12L, ac.getValue("n", Long.class, 0L));
		assertEquals((Float) 12f, ac.getValue("n", Float.class, 0f));
		assertEquals((Double) 12d, ac.getValue("n", Double.class, 0d));
		// Dates are read both as "yyyy-MM-dd" and as "yyyy-MM-dd HH:mm:ss".
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2020-01-02"), ac.getValue("d", java.util.Date.class, null));
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2020-01-02 03:04:05"),
				ac.getValue("t", java.util.Date.class, null));
		// Blank, non-numeric and date text all give the default 7 instead of an exception.
		assertEquals((Integer) 7, ac.getValue("blank", Integer.class, 7));
		assertEquals((Integer) 7, ac.getValue("k", Integer.class, 7));
		assertEquals((Integer) 7, ac.getValue("d", Integer.class, 7));

		ac.setValue(ActionContext.SCOPE_SESSION, "s", "TRUE");
		ac.setValue(ActionContext.SCOPE_APPLICATION, "a", 5);
		assertEquals(Boolean.TRUE, ac.getValue(ActionContext.SCOPE_SESSION, "s", Boolean.class, false));
		// Values are stored as given and converted only on read: "TRUE" reads as Boolean.TRUE, 5
		// reads as "5".
		assertEquals("TRUE", req.getSession().getAttribute("s"));
		assertEquals("5", ac.getValue(ActionContext.SCOPE_APPLICATION, "a", String.class, null));
		assertEquals(5, req.getServletContext().getAttribute("a"));
	}

	@Test
	public void uploads() throws Exception {
		String file = "Content-Disposition: form-data; name=\"f\"; filename=\"a.txt\"\r\nContent-Type: text/plain\r\n\r\nhello";
		String field = "Content-Disposition: form-data; name=\"x\"\r\n\r\nvalue";
		// getFile returns the file part.
		FileItem item = context(file, field).getFile();
		assertEquals("a.txt", item.getName());
		assertEquals("hello", item.getString());
		List<FileItem> items = context(file, field).getFiles();
		// getFiles returns every part, plain fields included, in body order.
		assertEquals(2, items.size());
		assertEquals("value", items.get(1).getString());
		// getFile still finds the file when a field comes first, and gives null when there is no
		// file part.
		assertEquals("a.txt", context(field, file).getFile().getName());
		assertNull(context(field).getFile());
	}

	/** the context of a multipart POST with these parts */
	private static ActionContext context(String... parts) {
		StringBuilder body = new StringBuilder();
		for (String part : parts) {
			// Each part opens with "--B" and CRLF and ends with CRLF; "--B--" closes the body,
			// matching boundary=B below.
			body.append("--B\r\n").append(part).append("\r\n");
		}
		MockHttpServletRequest req = new MockHttpServletRequest("POST", "/upload");
		req.setContentType("multipart/form-data; boundary=B");
		req.setContent(body.append("--B--\r\n").toString().getBytes(StandardCharsets.UTF_8));
		return ActionContext.getActionContext(req, new MockHttpServletResponse());
	}
}
