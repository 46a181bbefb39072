package com.galnovex.f4.example;

import com.galnovex.f4.common.context.ActCtx;
import com.galnovex.f4.common.msg.TopicProducer;
import com.galnovex.f4.mvc.annotation.NoTxn;
import com.galnovex.f4.mvc.annotation.Txn;
import com.galnovex.f4.mvc.annotation.TxnConn;
import com.galnovex.f4.mvc.context.ActionContext;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.javalite.activejdbc.Base;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * One method per thing the framework does for a request. TransactionManagerAround wraps every
 * method: @TxnConn and @Txn attach a connection of the transaction to ActiveJDBC's Base, commit on
 * return and roll back on an exception; @NoTxn passes through.
 */
@Controller
@ResponseBody
public class ExampleController {

	public static final String TOPIC = "f4.example";

	@Autowired
	private TopicProducer topicProducer;

	@Value("${f4.mvc.tenant.key}")
	private String tenantKey;

	/** writes a note in the default transaction; answers its id */
	@TxnConn
	@RequestMapping("/note/add")
	public Object add(@RequestParam String text) {
		Base.exec("insert into EXAMPLE_NOTE (TEXT, CREATED_AT) values (?, now(3))", text);
		return Base.firstCell("select last_insert_id()");
	}

	/** reads the notes in the transaction named "txn" */
	@Txn(id = "txn")
	@RequestMapping("/note/list")
	public List<Map> list() {
		return Base.findAll("select ID, TEXT from EXAMPLE_NOTE order by ID");
	}

	/** writes a note, then fails: the note is rolled back */
	@TxnConn
	@RequestMapping("/note/fail")
	public Object fail(@RequestParam String text) {
		Base.exec("insert into EXAMPLE_NOTE (TEXT, CREATED_AT) values (?, now(3))", text);
		throw new IllegalStateException("failed after writing note '" + text + "', rolled back");
	}

	@NoTxn
	@RequestMapping("/hello")
	public String hello() {
		return "hello";
	}

	/** a multipart POST, read through ActionContext */
	@NoTxn
	@PostMapping("/upload")
	public String upload(HttpServletRequest request, HttpServletResponse response) throws Exception {
		try {
			FileItem file = ActionContext.getActionContext(request, response).getFile();
			return file == null ? "no file" : file.getName() + ": " + file.getSize() + " bytes";
		} finally {
			ActionContext.clean();
		}
	}

	/** puts the tenant id into the session through ActCtx */
	@NoTxn
	@RequestMapping("/tenant")
	public String tenant(@RequestParam String id) {
		ActCtx ctx = ActCtx.getInstance();
		ctx.setValue(ActCtx.SCOPE_SESSION, tenantKey, id);
		return ctx.getValue(ActCtx.SCOPE_SESSION, tenantKey, String.class, null);
	}

	/** sends text to the topic; ExampleMsgHandler logs it; answers the message id */
	@NoTxn
	@RequestMapping("/msg")
	public String msg(@RequestParam String text) throws Exception {
		return topicProducer.sendMsg(TOPIC, "example.note", text);
	}

	@ExceptionHandler
	@ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
	public String failed(Exception e) {
		return e.getMessage();
	}
}
