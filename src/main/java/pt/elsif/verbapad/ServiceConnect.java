/*
 * Wraps each operation of a remote SOAP service as one blocking method that builds a request,
 * sends it over HTTP and turns the text reply into a Java result. Every method follows the same
 * path: clear lastErrorMsg, add named properties (usually the four SQL connection settings first),
 * wrap them in a SOAP 1.1 envelope, call the transport, then read envelope.getResponse() as a
 * string. A reply that begins with "exp_" is an error from the service; methods copy it, or an
 * exception message, into lastErrorMsg and return a fallback value. A few methods post to the
 * constructor's address while most read MainMod.WS_ServerAddress at call time, and the two table
 * downloads write a database file into the app's private storage.
 */
package pt.elsif.verbapad;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;

import org.kobjects.base64.Base64;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalBase64;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Keeps no connection between calls, since each method creates its own envelope and transport. The
 * only state carried from one call to the next is lastErrorMsg, so callers must read it right
 * after a call and before making another call on the same instance.
 */
public class ServiceConnect {
	/**
	 * Address used by InitLic, isAlive, LicCheckIn, LicLogoff, PedidosCozinhaPronto,
	 * CheckPedidosProntos and PodeEliminarLinha. Every other method ignores it and posts to
	 * MainMod.WS_ServerAddress, so the two can point at different servers without this class
	 * noticing.
	 */
	String m_serveraddress;
	/**
	 * Cleared at the start of each call, then filled with the service's error reply, the fixed
	 * connection message or an exception message. An empty value after a call means nothing was
	 * recorded, but isAlive, LicCheckIn and LicLogoff never record anything, so an empty value
	 * proves nothing for them.
	 */
	public String lastErrorMsg;
	/**
	 * Used by InitLic to read the app's manifest version, and by the two table downloads to build
	 * the path of the databases directory and to get the device id used for encryption.
	 */
	Context m_ctx;
	
	/**
	 * Stores both arguments without checking them; no request is made until a method is called.
	 */
	public ServiceConnect(Context ctx, String serveraddress) {
		m_ctx = ctx;
		m_serveraddress = serveraddress;
	}
	
	/** 
	 * \brief Init - ver WebService
	 */
	public int InitLic(String sqlServer, String dbName, String uid, String pwd, int MVNum, String Assembly, String TerminalID) {
		// Sends the given SQL settings, assembly and terminal id, plus the app version, the
		// platform version and the active user's login, and returns the reply parsed by
		// Funcoes.int_Parse. It never throws: an exception whose message mentions an unreachable
		// network returns -98 and any other exception returns -999, with the message kept in
		// lastErrorMsg.
		String NAMESPACE = "http://pt.elsif.verba/verbapadservice";
        String METHOD_NAME = "Init";
        String SOAP_ACTION = "http://pt.elsif.verba/verbapadservice/IVerbaPadService/Init";
        // The constructor's address is used here, not MainMod.WS_ServerAddress.
        String URL = m_serveraddress;
		lastErrorMsg = "";

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

		PropertyInfo _sqlServer = new PropertyInfo();
        _sqlServer.setName("sqlServer");
        _sqlServer.setValue(sqlServer);
        request.addProperty(_sqlServer);
        PropertyInfo _dbName = new PropertyInfo();
        _dbName.setName("dbName");
        _dbName.setValue(dbName);
        request.addProperty(_dbName);
        PropertyInfo _uid = new PropertyInfo();
        _uid.setName("uid");
        _uid.setValue(uid);
        request.addProperty(_uid);
        PropertyInfo _pwd = new PropertyInfo();
        _pwd.setName("pwd");
        _pwd.setValue(pwd);
        request.addProperty(_pwd);
        PropertyInfo _mvnum = new PropertyInfo();
        _mvnum.setName("mvnum");
        _mvnum.setValue(MVNum);
        request.addProperty(_mvnum);
        PropertyInfo _assembly = new PropertyInfo();
        _assembly.setName("assembly");
        _assembly.setValue(Assembly);
        request.addProperty(_assembly);
        PropertyInfo _terminalid = new PropertyInfo();
        _terminalid.setName("terminalid");
        _terminalid.setValue(TerminalID);
        request.addProperty(_terminalid);
        PropertyInfo _appversion = new PropertyInfo();
        _appversion.setName("appversion");
        // The app's own version, read through the stored Context, is sent with every
        // initialisation request, next to the platform version below.
        _appversion.setValue(Funcoes.String_getManifestVersion(m_ctx));
        request.addProperty(_appversion);
        PropertyInfo _androidversion = new PropertyInfo();
        _androidversion.setName("androidversion");
        _androidversion.setValue(Funcoes.String_getAndroidVersion());
        request.addProperty(_androidversion);
        // Defaults to an empty login so the request can be built before anyone has signed in. The
        // other methods that read MainMod.UtilizadorActivo dereference it directly and therefore
        // need an active user.
        String utilNome = "";
        if (MainMod.UtilizadorActivo != null)
        	utilNome = MainMod.UtilizadorActivo.Login;
        PropertyInfo _utilizador_desc = new PropertyInfo();
        _utilizador_desc.setName("utilizador_desc");
        _utilizador_desc.setValue(utilNome);
        request.addProperty(_utilizador_desc);
        
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        // Set in every method, so all requests share ksoap2's .NET-compatible encoding; changing
        // it in one place makes that request differ in form from all the others.
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);
        // Integer.MAX_VALUE milliseconds is about 24.8 days, so in practice the license calls wait
        // as long as the server takes. isAlive uses 1500 ms and the data calls use 600000 ms.
        HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, Integer.MAX_VALUE);
        
        try {
        	MarshalBase64 marshal = new MarshalBase64();
    		// Registers ksoap2's Base64 marshaller for byte-array values on this envelope. Only
    		// InitLic, isAlive, LicCheckIn and LicLogoff do this; the other methods send only
    		// strings, numbers and booleans.
    		marshal.register(envelope); // serialization

    		androidHttpTransport.call(SOAP_ACTION, envelope);

    		// getResponse gives the first value in the SOAP body, and toString turns it into the
    		// text the service returned.
    		Object response1 = envelope.getResponse();
    		String output = response1.toString();
    		// The reply is expected to be numeric text: a reply of "5" returns 5. How other text
    		// is handled depends on Funcoes.int_Parse.
    		return Funcoes.int_Parse(output);
        }
        catch (Exception exception) {
        	lastErrorMsg = exception.getMessage();
        	// The text match picks out one kind of network failure. A message such as "connect
        	// failed: Network is unreachable" returns -98, while a timeout or a SOAP fault returns
        	// -999.
        	if (exception.getMessage().contains("Network is unreachable"))
        		return -98;
        	else
                return -999;
        }		
	}
	
	/**
	 * Echoes a string through the service's IsAlive operation and returns what comes back, or the
	 * exception's message on failure, so callers compare the result with what they sent.
	 * lastErrorMsg is cleared and never set here.
	 */
	public String isAlive(String in) {
		lastErrorMsg = "";
		String NAMESPACE = "http://pt.elsif.verba/verbapadservice";
        String METHOD_NAME = "IsAlive";
        String SOAP_ACTION = "http://pt.elsif.verba/verbapadservice/IVerbaPadService/IsAlive";
        String URL = m_serveraddress;
        
        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        PropertyInfo _in = new PropertyInfo();
        _in.setName("In");
        _in.setValue(in);
        request.addProperty(_in);
        
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);
        // The 1500 ms timeout keeps a reachability probe from stalling the caller the way the
        // 10-minute data calls can.
        HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, 1500);
        
        try {
        	MarshalBase64 marshal = new MarshalBase64();
    		marshal.register(envelope); // serialization

    		androidHttpTransport.call(SOAP_ACTION, envelope);

    		Object response1 = envelope.getResponse();
    		return response1.toString();
        }
        catch (Exception exception) {
        	// The exception text itself is returned, so a failure gives a result different from
        	// the input unless the message happens to match it.
        	return exception.getMessage();
        }		
	}
	
	/**
	 * Posts the terminal id to LicCheckIn on the constructor's address with no practical timeout,
	 * and returns 0 on every path. A transport failure only prints its stack trace and leaves
	 * lastErrorMsg empty.
	 */
	public int LicCheckIn(String TerminalID) { 
		lastErrorMsg = "";
		String NAMESPACE = "http://pt.elsif.verba/verbapadservice";
        String METHOD_NAME = "LicCheckIn";
        String SOAP_ACTION = "http://pt.elsif.verba/verbapadservice/IVerbaPadService/LicCheckIn";
        String URL = m_serveraddress;
        
        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        PropertyInfo _TerminalID = new PropertyInfo();
        _TerminalID.setName("terminalid");
        _TerminalID.setValue(TerminalID);
        request.addProperty(_TerminalID);
        
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);
        HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, Integer.MAX_VALUE);
        
        try {
        	MarshalBase64 marshal = new MarshalBase64();
    		marshal.register(envelope); // serialization

    		androidHttpTransport.call(SOAP_ACTION, envelope);
        }
        catch (Exception exception) {
        	exception.printStackTrace();
        	return 0;
        }
        // Reading the reply has its own try, so a missing or malformed response body is ignored
        // rather than reported.
        try {
        	Object response1 = envelope.getResponse();
        	String output = response1.toString();
        }
        catch (Exception exception) {
        	// do nothing :-)
        }        
        return 0;
	}
	
	/**
	 * Same shape as LicCheckIn but calls LicLogoff. The terminal id is the only parameter, and the
	 * result is 0 whether or not the server was reached.
	 */
	public int LicLogoff(String TerminalID) {
		lastErrorMsg = "";
		String NAMESPACE = "http://pt.elsif.verba/verbapadservice";
        String METHOD_NAME = "LicLogoff";
        String SOAP_ACTION = "http://pt.elsif.verba/verbapadservice/IVerbaPadService/LicLogoff";
        String URL = m_serveraddress;
        
        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        PropertyInfo _TerminalID = new PropertyInfo();
        _TerminalID.setName("terminalid");
        _TerminalID.setValue(TerminalID);
        request.addProperty(_TerminalID);
        
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);
        HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, Integer.MAX_VALUE);
        
        try {
        	MarshalBase64 marshal = new MarshalBase64();
    		marshal.register(envelope); // serialization

    		androidHttpTransport.call(SOAP_ACTION, envelope);
        }
        catch (Exception exception) {
        	exception.printStackTrace();
        	return 0;
        }
        try {
        	Object response1 = envelope.getResponse();
        	String output = response1.toString();
        }
        catch (Exception exception) {
        	// do nothing :-)
        }        
        return 0;
	}
	
	/** 
	 * @brief PodeAlterarLinha - ver WebService
	 */
	public boolean PodeAlterarLinha(String Terceiro, int NumRegAltera) {
		// Asks the service whether the active user may change line NumRegAltera of the given
		// Terceiro. Returns true for any reply that does not begin with "exp_" in any letter case.
		// A false result carries its reason in lastErrorMsg: the service text, the fixed
		// connection message, or an exception message.
		lastErrorMsg = "";
    	boolean ret = false;
    	
    	// Read at call time, so a new value in MainMod.WS_ServerAddress takes effect on the next
    	// call without building a new instance.
    	String serveraddress = MainMod.WS_ServerAddress;
        String NAMESPACE = "http://pt.elsif.verba/verbapadservice";
        String METHOD_NAME = "PodeAlterarLinha";
        String SOAP_ACTION = "http://pt.elsif.verba/verbapadservice/IVerbaPadService/PodeAlterarLinha";
        String URL = serveraddress;

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

    	// The four SQL connection settings come first in almost every data request. Here they come
    	// from MainMod's WS_ fields, while CheckPassword, GetValDoc, FechaDocCli2 and
    	// ValidaCodPost take them as parameters.
    	PropertyInfo _sqlServer = new PropertyInfo();
        _sqlServer.setName("sqlServer");
        _sqlServer.setValue(MainMod.WS_SQLServer);
        request.addProperty(_sqlServer);
        PropertyInfo _dbName = new PropertyInfo();
        _dbName.setName("dbName");
        _dbName.setValue(MainMod.WS_SQLDataBase);
        request.addProperty(_dbName);
        PropertyInfo _uid = new PropertyInfo();
        _uid.setName("uid");
        _uid.setValue(MainMod.WS_SQLLogin);
        request.addProperty(_uid);
        PropertyInfo _pwd = new PropertyInfo();
        _pwd.setName("pwd");
        _pwd.setValue(MainMod.WS_SQLPwd);
        request.addProperty(_pwd);

        PropertyInfo _Utilizador = new PropertyInfo();
        _Utilizador.setName("Utilizador");
        // Needs MainMod.UtilizadorActivo to be set; unlike InitLic there is no empty-login
        // fallback.
        _Utilizador.setValue(MainMod.UtilizadorActivo.Utilizador);
        request.addProperty(_Utilizador);
        PropertyInfo _Terceiro = new PropertyInfo();
        _Terceiro.setName("Terceiro");
        _Terceiro.setValue(Terceiro);
        request.addProperty(_Terceiro);
        PropertyInfo _NumRegAltera = new PropertyInfo();
        _NumRegAltera.setName("NumRegAltera");
        _NumRegAltera.setValue(NumRegAltera);
        request.addProperty(_NumRegAltera);
        
        // Sets a JVM-wide system property, not a per-request option, so that HTTP connections are
        // not kept alive. It stays set after this call returns, and every data method sets it
        // again before its request.
        System.setProperty("http.keepAlive", "false");
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);
        // 600000 ms is the 10 minutes in the trailing note; a stalled server blocks the calling
        // thread for that long.
        final HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, 600000); //10 minutos de toleranca
        
        try {
        	androidHttpTransport.call(SOAP_ACTION, envelope);
            Object resSoap = envelope.getResponse();
            String ret_text = resSoap.toString();
            // The test ignores case, so "EXP_..." and "exp_..." both count as a refusal. The whole
            // reply, prefix included, becomes lastErrorMsg.
            if (ret_text.toLowerCase().startsWith("exp_"))
            {
            	lastErrorMsg = ret_text;
            	ret = false;
            }
            else ret = true;
        }
        catch (ConnectException e) {
        	// A refused TCP connection gets the fixed user-facing message instead of the exception
        	// text. This catch must stay above the general one, because Java rejects a subclass
        	// catch placed after its superclass.
        	lastErrorMsg = EXECEPTION_CONNECT_MSG;
        	ret = false;
        }		
        catch (Exception exception) {
        	lastErrorMsg =  exception.getMessage();
        	ret = false;
    	}
        return ret;
	}

	/**
	 * Returns the service's list text for the active user, or a string starting with "exp_" on any
	 * failure, so callers test the prefix rather than lastErrorMsg. A reachability probe runs
	 * first; if the echo does not come back as "in", the method returns a fixed "exp_" message
	 * without building the request and leaves lastErrorMsg empty.
	 */
	public String GetListaEstadoCli() {
		lastErrorMsg = "";
		String ret = "";
		
		// Verifico primeiro se o servico esta disponivel.
		if (!"in".equals(isAlive("in"))) return "exp_Serviço não encontrado!";
		
		// Cleared again after the probe. The probe posts to the constructor's address, while the
		// request below goes to MainMod.WS_ServerAddress, so both must point at the same service
		// for the check to mean anything.
		lastErrorMsg = "";
		String serveraddress = MainMod.WS_ServerAddress;
        String NAMESPACE = "http://pt.elsif.verba/verbapadservice";
        String METHOD_NAME = "GetListaEstadoCli";
        String SOAP_ACTION = "http://pt.elsif.verba/verbapadservice/IVerbaPadService/GetListaEstadoCli";
        String URL = serveraddress;

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

    	PropertyInfo _sqlServer = new PropertyInfo();
        _sqlServer.setName("sqlServer");
        _sqlServer.setValue(MainMod.WS_SQLServer);
        request.addProperty(_sqlServer);
        PropertyInfo _dbName = new PropertyInfo();
        _dbName.setName("dbName");
        _dbName.setValue(MainMod.WS_SQLDataBase);
        request.addProperty(_dbName);
        PropertyInfo _uid = new PropertyInfo();
        _uid.setName("uid");
        _uid.setValue(MainMod.WS_SQLLogin);
        request.addProperty(_uid);
        PropertyInfo _pwd = new PropertyInfo();
        _pwd.setName("pwd");
        _pwd.setValue(MainMod.WS_SQLPwd);
        request.addProperty(_pwd);

        // Sends the active user's Utilizador field, not the Login value that InitLic sends.
        PropertyInfo uti = new PropertyInfo();
        uti.setName("utilizador");
        uti.setValue(MainMod.UtilizadorActivo.Utilizador);
        request.addProperty(uti);
 
        System.setProperty("http.keepAlive", "false");
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);
        final HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, 600000); //10 minutos de toleranca
        
        try {
        	androidHttpTransport.call(SOAP_ACTION, envelope);
            Object resSoap = envelope.getResponse();
            ret = resSoap.toString();
            // Success and error both arrive as plain text; only the "exp_" prefix, in any case,
            // tells them apart. An error reply is returned unchanged and is also copied to
            // lastErrorMsg.
            if (ret.toLowerCase().startsWith("exp_"))
            {
            	lastErrorMsg = ret;
            }
        }
        catch (ConnectException e) {
        	lastErrorMsg = EXECEPTION_CONNECT_MSG;
        	// The "exp_" prefix is added so callers see the same error convention; a refused
        	// connection returns "exp_" followed by EXECEPTION_CONNECT_MSG.
        	ret = "exp_" + lastErrorMsg;
        }		
        catch (Exception exception) {
        	lastErrorMsg =  exception.getMessage();
        	// An exception with a null message gives the literal text "exp_null", through string
        	// concatenation.
        	ret = "exp_" + lastErrorMsg;
    	} 
        return ret;
	}
	
	/**
	 * Same contract as GetListaEstadoCli, but for the user passed in rather than the active one,
	 * and with no reachability probe. An unreachable server therefore costs a connect failure or
	 * up to the full 10-minute timeout.
	 */
	public String GetListaCliDocsAbertos(String utilizador) {
		lastErrorMsg = "";
		String ret = "";
		
		String serveraddress = MainMod.WS_ServerAddress;
        String NAMESPACE = "http://pt.elsif.verba/verbapadservice";
        String METHOD_NAME = "GetListaCliDocsAbertos";
        String SOAP_ACTION = "http://pt.elsif.verba/verbapadservice/IVerbaPadService/GetListaCliDocsAbertos";
        String URL = serveraddress;

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

    	PropertyInfo _sqlServer = new PropertyInfo();
        _sqlServer.setName("sqlServer");
        _sqlServer.setValue(MainMod.WS_SQLServer);
        request.addProperty(_sqlServer);
        PropertyInfo _dbName = new PropertyInfo();
        _dbName.setName("dbName");
        _dbName.setValue(MainMod.WS_SQLDataBase);
        request.addProperty(_dbName);
        PropertyInfo _uid = new PropertyInfo();
        _uid.setName("uid");
        _uid.setValue(MainMod.WS_SQLLogin);
        request.addProperty(_uid);
        PropertyInfo _pwd = new PropertyInfo();
        _pwd.setName("pwd");
        _pwd.setValue(MainMod.WS_SQLPwd);
        request.addProperty(_pwd);

        PropertyInfo uti = new PropertyInfo();
        uti.setName("utilizador");
        // Any user name can be passed here, so this call does not need MainMod.UtilizadorActivo to
        // be set.
        uti.setValue(utilizador);
        request.addProperty(uti);
 
        System.setProperty("http.keepAlive", "false");
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);
        final HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, 600000); //10 minutos de toleranca
        
        try {
        	androidHttpTransport.call(SOAP_ACTION, envelope);
            Object resSoap = envelope.getResponse();
            ret = resSoap.toString();
            if (ret.toLowerCase().startsWith("exp_"))
            {
            	lastErrorMsg = ret;
            }
        }
        catch (ConnectException e) {
        	lastErrorMsg = EXECEPTION_CONNECT_MSG;
        	ret = "exp_" + lastErrorMsg;
        }		
        catch (Exception exception) {
        	lastErrorMsg =  exception.getMessage();
        	ret = "exp_" + lastErrorMsg;
    	} 
        return ret;
	}
	
	/**
	 * Fetches one slice of the server file named by db_filename, from StartIndex for Length, and
	 * returns the reply text unchanged unless it begins with "exp_". Unlike most data calls it
	 * sends no SQL credentials. The method keeps no offset of its own, so callers that read a file
	 * in pieces must track startIndex themselves.
	 */
	public String GetFileChuk(String db_file, int startIndex, int length) {
		lastErrorMsg = "";
    	String ret = "";
    	
    	String serveraddress = MainMod.WS_ServerAddress;
        String NAMESPACE = "http://pt.elsif.verba/verbapadservice";
        // The remote operation is GetFileChunk, whatever the Java method is called; the action
        // string below must carry the same name.
        String METHOD_NAME = "GetFileChunk";
        String SOAP_ACTION = "http://pt.elsif.verba/verbapadservice/IVerbaPadService/GetFileChunk";
        String URL = serveraddress;

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

        PropertyInfo _nomeficheiro = new PropertyInfo();
        _nomeficheiro.setName("db_filename");
        _nomeficheiro.setValue(db_file);
        request.addProperty(_nomeficheiro);
        PropertyInfo _StartIndex = new PropertyInfo();
        _StartIndex.setName("StartIndex");
        _StartIndex.setValue(startIndex);
        request.addProperty(_StartIndex);
        PropertyInfo _Length = new PropertyInfo();
        _Length.setName("Length");
        _Length.setValue(length);
        request.addProperty(_Length);
        
        System.setProperty("http.keepAlive", "false");
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);
        final HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, 600000); //10 minutos de toleranca
        
        try {
        	androidHttpTransport.call(SOAP_ACTION, envelope);
            Object resSoap = envelope.getResponse();
            // The reply is returned as text; any decoding of its content is left to the caller.
            ret = resSoap.toString();
            if (ret.toLowerCase().startsWith("exp_"))
            {
            	lastErrorMsg = ret;
            }
        }
        catch (ConnectException e) {
        	lastErrorMsg = EXECEPTION_CONNECT_MSG;
        	// Same "exp_" convention as the list calls, so a caller looping over chunks can stop
        	// on the prefix.
        	ret = "exp_" + lastErrorMsg;
        }		
        catch (Exception exception) {
        	lastErrorMsg =  exception.getMessage();
        	ret = "exp_" + lastErrorMsg;
    	}
        return ret;
	}	
	
	/**
	 * Calls the KillFile operation for the named server file and returns nothing. The only signal
	 * of failure is lastErrorMsg, and it is set only when the transport throws.
	 */
	public void KillFile(String db_file) {
		lastErrorMsg = "";
    	
    	String serveraddress = MainMod.WS_ServerAddress;
        String NAMESPACE = "http://pt.elsif.verba/verbapadservice";
        String METHOD_NAME = "KillFile";
        String SOAP_ACTION = "http://pt.elsif.verba/verbapadservice/IVerbaPadService/KillFile";
        String URL = serveraddress;

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

        PropertyInfo _nomeficheiro = new PropertyInfo();
        _nomeficheiro.setName("db_filename");
        _nomeficheiro.setValue(db_file);
        request.addProperty(_nomeficheiro);
        
        System.setProperty("http.keepAlive", "false");
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);
        final HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, 600000); //10 minutos de toleranca
        
        try {
        	// The response body is never read, so a reply beginning with "exp_" leaves
        	// lastErrorMsg empty.
        	androidHttpTransport.call(SOAP_ACTION, envelope);
        }
        catch (ConnectException e) {
        	lastErrorMsg = EXECEPTION_CONNECT_MSG;
        }		
        catch (Exception exception) {
        	lastErrorMsg =  exception.getMessage();
    	}
	}	

	/** 
	 * \brief AlteraQuantObsMovPro - ver WebService
	 */
	public Lancamento AlteraQuantObsMovPro(Lancamento Lanc, double Quantidade, boolean Incrementa, String ObsLinha) {
		// Sends a quantity (added to the current one when Incrementa is true), notes and user for
		// line Lanc.NumRegisto. It then copies the server's quantity, price and line total back
		// into Lanc and returns that same object. Returns null on any failure, with the reason in
		// lastErrorMsg.
		lastErrorMsg = "";
    	Lancamento ret_lanc = null;
    	
    	String serveraddress = MainMod.WS_ServerAddress;
        String NAMESPACE = "http://pt.elsif.verba/verbapadservice";
        // The remote operation is AlteraQuantMovPro, though the Java method adds "Obs"; the action
        // string below must match METHOD_NAME.
        String METHOD_NAME = "AlteraQuantMovPro";
        String SOAP_ACTION = "http://pt.elsif.verba/verbapadservice/IVerbaPadService/AlteraQuantMovPro";
        String URL = serveraddress;

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

        PropertyInfo _sqlServer = new PropertyInfo();
        _sqlServer.setName("sqlServer");
        _sqlServer.setValue(MainMod.WS_SQLServer);
        request.addProperty(_sqlServer);
        PropertyInfo _dbName = new PropertyInfo();
        _dbName.setName("dbName");
        _dbName.setValue(MainMod.WS_SQLDataBase);
        request.addProperty(_dbName);
        PropertyInfo _uid = new PropertyInfo();
        _uid.setName("uid");
        _uid.setValue(MainMod.WS_SQLLogin);
        request.addProperty(_uid);
        PropertyInfo _pwd = new PropertyInfo();
        _pwd.setName("pwd");
        _pwd.setValue(MainMod.WS_SQLPwd);
        request.addProperty(_pwd);
        
        // Parametros
        PropertyInfo _NumRegisto = new PropertyInfo();
        _NumRegisto.setName("numRegisto");
        _NumRegisto.setValue(Lanc.NumRegisto);
        request.addProperty(_NumRegisto);
        
        PropertyInfo _Quant = new PropertyInfo();
        _Quant.setName("Quant");
        // The quantity is sent as text from Funcoes.string_FDNumHash with 4 as its second
        // argument, not as a double property, so the server parses that text.
        _Quant.setValue(Funcoes.string_FDNumHash(Quantidade, 4));
        request.addProperty(_Quant);
        
        PropertyInfo _Incrementa = new PropertyInfo();
        _Incrementa.setName("Incrementa");
        _Incrementa.setValue(Incrementa);
        request.addProperty(_Incrementa);
        
        PropertyInfo _Obs = new PropertyInfo();
        _Obs.setName("Obs");
        // Only CRLF pairs become "<@rn>"; a lone "\n" is sent as it is, unlike in FechaDocCli2.
        // ObsLinha must not be null, or replace throws before any request is made.
        _Obs.setValue(ObsLinha.replace("\r\n", "<@rn>"));
        request.addProperty(_Obs);
             
        PropertyInfo uti = new PropertyInfo();
        uti.setName("Utilizador");
        uti.setValue(MainMod.UtilizadorActivo.Utilizador);
        request.addProperty(uti);
        
        System.setProperty("http.keepAlive", "false");
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);
        final HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, 600000); //10 minutos de toleranca
        
        try {
        	androidHttpTransport.call(SOAP_ACTION, envelope);
            Object resSoap = envelope.getResponse();
            String ret_text = resSoap.toString();
            if (ret_text.toLowerCase().startsWith("exp_"))
            {
            	lastErrorMsg = ret_text;
            }
            else {
            	// The expected reply is "quantity;price;total" with an optional fourth field for
            	// the notes. For example "3;1.2;3.6;_nochange" sets Quant 3, Preco 1.2 and
            	// TotLinha 3.6 and keeps ObsLinha. Fewer than three fields raise an index
            	// exception, which the general catch turns into a null result.
            	String[] Sep_ret = ret_text.split(";");
            	
            	// ALTERAR AO EXISTENTE
            	double novaQuant = Funcoes.double_Parse(Sep_ret[0]); 
            	double novoPreco = Funcoes.double_Parse(Sep_ret[1]); 
            	double totalLinha = Funcoes.double_Parse(Sep_ret[2]); 
            	String novaObsLinha = "";
            	// String.split drops trailing empty fields, so "3;1.2;3.6;" has length 3 and
            	// novaObsLinha stays "". That empty value then replaces the existing notes.
            	if (Sep_ret.length > 3) novaObsLinha = Sep_ret[3];
            	
            	// All three values are parsed before any field is written, so if a parse throws,
            	// Lanc is left as it was.
            	Lanc.Quant = novaQuant;
            	Lanc.Preco = novoPreco;
            	Lanc.TotLinha = totalLinha;
            	// "_nochange" keeps the current notes; any other value, including "", overwrites
            	// them.
            	if (!novaObsLinha.equals("_nochange"))
            		Lanc.ObsLinha = novaObsLinha;
            	// The returned reference is the caller's own Lanc, already updated; a non-null
            	// result means the change was applied.
            	ret_lanc = Lanc;
            }
        }
        catch (ConnectException e) {
        	lastErrorMsg = EXECEPTION_CONNECT_MSG;
        }		
        catch (Exception exception) {
        	lastErrorMsg =  exception.getMessage();
    	}
        // null here means nothing was copied into Lanc, and lastErrorMsg holds the reason.
        return ret_lanc;		
	}

	
	/** 
	 * \brief DeleteLinhaMovPro - ver WebService
	 */
	public boolean DeleteLinhaMovPro(String ListaNumRegisto, String Terceiro) {
		// Sends a list of record numbers to delete for Terceiro and the active user. Only a reply
		// that is exactly "ok" after trimming counts as success; any other reply, even one
		// starting with "ok", returns false with its text in lastErrorMsg. The list's separator
		// format is set by the caller and the service, and the list is passed through unchanged.
		lastErrorMsg = "";
    	boolean ret = false;
    	
    	String serveraddress = MainMod.WS_ServerAddress;
        String NAMESPACE = "http://pt.elsif.verba/verbapadservice";
        String METHOD_NAME = "DeleteLinhaMovPro";
        String SOAP_ACTION = "http://pt.elsif.verba/verbapadservice/IVerbaPadService/DeleteLinhaMovPro";
        String URL = serveraddress;

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

    	PropertyInfo _sqlServer = new PropertyInfo();
        _sqlServer.setName("sqlServer");
        _sqlServer.setValue(MainMod.WS_SQLServer);
        request.addProperty(_sqlServer);
        PropertyInfo _dbName = new PropertyInfo();
        _dbName.setName("dbName");
        _dbName.setValue(MainMod.WS_SQLDataBase);
        request.addProperty(_dbName);
        PropertyInfo _uid = new PropertyInfo();
        _uid.setName("uid");
        _uid.setValue(MainMod.WS_SQLLogin);
        request.addProperty(_uid);
        PropertyInfo _pwd = new PropertyInfo();
        _pwd.setName("pwd");
        _pwd.setValue(MainMod.WS_SQLPwd);
        request.addProperty(_pwd);

        PropertyInfo _ListaNumRegisto = new PropertyInfo();
        _ListaNumRegisto.setName("listaNumRegisto");
        _ListaNumRegisto.setValue(ListaNumRegisto);
        request.addProperty(_ListaNumRegisto);
        PropertyInfo _Utilizador = new PropertyInfo();
        _Utilizador.setName("Utilizador");
        _Utilizador.setValue(MainMod.UtilizadorActivo.Utilizador);
        request.addProperty(_Utilizador);
        PropertyInfo _Terceiro = new PropertyInfo();
        _Terceiro.setName("Terceiro");
        _Terceiro.setValue(Terceiro);
        request.addProperty(_Terceiro);
        
        System.setProperty("http.keepAlive", "false");
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);
        final HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, 600000); //10 minutos de toleranca
        
        try {
        	androidHttpTransport.call(SOAP_ACTION, envelope);
            Object resSoap = envelope.getResponse();
            String ret_text = resSoap.toString();
            // Exact match after trim: " ok\n" passes, but "ok_1" or "OK" fails.
            if (ret_text.trim().equals("ok"))
            	ret = true;
            else {
            	lastErrorMsg = ret_text;
            	ret = false;
            }
        }
        catch (ConnectException e) {
        	lastErrorMsg = EXECEPTION_CONNECT_MSG;
        	ret = false;
        }		
        catch (Exception exception) {
        	lastErrorMsg =  exception.getMessage();
        	ret = false;
    	}
        return ret;
	}
	
	/** 
	 * \brief InsertLinhaMovPro - ver WebService
	 */
	public Lancamento InsertLinhaMovPro(String Cliente, String Produto, double Quantidade, String TipoMov, String ObsLinha, int LancadoObs, String IdentificaProPrinc, String ListaProComp, String NumeroPedidoCopa) throws Exception { 
		// Inserts a product line through the service's InsertLinhaMovProComp operation and builds
		// a Lancamento from the tagged fields in the reply. A reply not starting with "ok" returns
		// the empty Lancamento created here and leaves the text in lastErrorMsg, so callers must
		// check lastErrorMsg or NumRegisto. Transport exceptions are recorded and then rethrown.
		Lancamento Lanc = new Lancamento();
		lastErrorMsg = "";
    	String ret = "";
    	
    	String serveraddress = MainMod.WS_ServerAddress;
        String NAMESPACE = "http://pt.elsif.verba/verbapadservice";
        String METHOD_NAME = "InsertLinhaMovProComp";
        String SOAP_ACTION = "http://pt.elsif.verba/verbapadservice/IVerbaPadService/InsertLinhaMovProComp";
        String URL = serveraddress;

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        PropertyInfo _sqlServer = new PropertyInfo();
        _sqlServer.setName("sqlServer");
        _sqlServer.setValue(MainMod.WS_SQLServer);
        request.addProperty(_sqlServer);
        PropertyInfo _dbName = new PropertyInfo();
        _dbName.setName("dbName");
        _dbName.setValue(MainMod.WS_SQLDataBase);
        request.addProperty(_dbName);
        PropertyInfo _uid = new PropertyInfo();
        _uid.setName("uid");
        _uid.setValue(MainMod.WS_SQLLogin);
        request.addProperty(_uid);
        PropertyInfo _pwd = new PropertyInfo();
        _pwd.setName("pwd");
        _pwd.setValue(MainMod.WS_SQLPwd);
        request.addProperty(_pwd);
        PropertyInfo Utilizador = new PropertyInfo();
        Utilizador.setName("Utilizador");
        Utilizador.setValue(MainMod.UtilizadorActivo.Utilizador);
        request.addProperty(Utilizador);
        PropertyInfo _Cliente = new PropertyInfo();
        _Cliente.setName("Cliente");
        _Cliente.setValue(Cliente);
        request.addProperty(_Cliente);
        PropertyInfo _Produto = new PropertyInfo();
        _Produto.setName("Produto");
        _Produto.setValue(Produto);
        request.addProperty(_Produto);
        PropertyInfo _Quantidade = new PropertyInfo();
        _Quantidade.setName("Quantidade");
        // The quantity goes as formatted text, in the same way as in AlteraQuantObsMovPro.
        _Quantidade.setValue(Funcoes.string_FDNumHash(Quantidade, 4));
        request.addProperty(_Quantidade);
        PropertyInfo _TipoMov = new PropertyInfo();
        _TipoMov.setName("TipoMov");
        _TipoMov.setValue(TipoMov);
        request.addProperty(_TipoMov);
        PropertyInfo _ObsLinha = new PropertyInfo();
        _ObsLinha.setName("ObsLinha");
        // Only CRLF pairs are escaped here, as in AlteraQuantObsMovPro; ObsLinha must not be null.
        _ObsLinha.setValue(ObsLinha.replace("\r\n", "<@rn>"));
        request.addProperty(_ObsLinha);
        PropertyInfo _LancadoObs = new PropertyInfo();
        _LancadoObs.setName("LancadoObs");
        // LancadoObs is sent as its decimal string, so 1 becomes "1", even though the parser reads
        // the returned value back as a number.
        _LancadoObs.setValue(String.valueOf(LancadoObs));
        request.addProperty(_LancadoObs);
        PropertyInfo _IdentificaProPrinc = new PropertyInfo();
        _IdentificaProPrinc.setName("IdentificaProPrinc");
        _IdentificaProPrinc.setValue(IdentificaProPrinc);
        request.addProperty(_IdentificaProPrinc);
        PropertyInfo _ListaProComp = new PropertyInfo();
        _ListaProComp.setName("ListaProComp");
        _ListaProComp.setValue(ListaProComp);
        request.addProperty(_ListaProComp);
        PropertyInfo _NumeroPedidoCopa = new PropertyInfo();
        _NumeroPedidoCopa.setName("NumeroPedidoCopa");
        // Passed through as given; the parser below reads a returned value for it under the
        // "npcop_" prefix.
        _NumeroPedidoCopa.setValue(NumeroPedidoCopa);
        request.addProperty(_NumeroPedidoCopa);
        
        System.setProperty("http.keepAlive", "false");
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);
        final HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, 600000); //10 minutos de toleranca
        
        try {
        	androidHttpTransport.call(SOAP_ACTION, envelope);
            Object resSoap = envelope.getResponse();
            ret = resSoap.toString();
            // "ok" is tested after trimming, but the split below works on the untrimmed text, so a
            // leading space would stop the first field from matching "ok_".
            if (ret.trim().startsWith("ok"))
            {
            	// Tratar o que veio com a resposta do registo inserido no WS
            	String[] Sep_ret = ret.split(";");
            	Lancamento retLanc = new Lancamento();
            	// No prefix in the chain is the start of another ("lobs_" against "obs_",
            	// "idproprinc_" against "id_"), so reordering the branches would not change which
            	// one matches a field.
            	for (int row = 0; row < Sep_ret.length; row++) {
            		if (Sep_ret[row].startsWith("ok_")) retLanc.NumRegisto = Funcoes.int_dr(ExtractValue(Sep_ret[row]));
            		else if (Sep_ret[row].startsWith("cod_")) retLanc.Codigo = ExtractValue(Sep_ret[row]);
            		else if (Sep_ret[row].startsWith("dsc_")) retLanc.Descricao = ExtractValue(Sep_ret[row]);
            		else if (Sep_ret[row].startsWith("qt_")) retLanc.Quant = Funcoes.double_dr(ExtractValue(Sep_ret[row]));
            		else if (Sep_ret[row].startsWith("obs_")) retLanc.ObsLinha = ExtractValue(Sep_ret[row]);
            		else if (Sep_ret[row].startsWith("id_")) retLanc.Identifica = ExtractValue(Sep_ret[row]);
            		else if (Sep_ret[row].startsWith("lobs_")) retLanc.LancadoObs = Funcoes.int_dr(ExtractValue(Sep_ret[row]));
            		else if (Sep_ret[row].startsWith("idproprinc_")) retLanc.IdentificaProPrinc = ExtractValue(Sep_ret[row]);
            		else if (Sep_ret[row].startsWith("tot_")) retLanc.TotLinha = Funcoes.double_dr(ExtractValue(Sep_ret[row]));
            		else if (Sep_ret[row].startsWith("npcop_")) retLanc.NumeroPedidoCopa = ExtractValue(Sep_ret[row]);
            	}
        		// Replaced only when the reply starts with "ok", so the returned object is never
        		// null.
        		Lanc = retLanc;
            }
            else lastErrorMsg = ret;
        }
        catch (ConnectException e) {
        	lastErrorMsg = EXECEPTION_CONNECT_MSG;
        	// Rethrown after lastErrorMsg is set. Unlike the other methods, this one makes callers
        	// handle a connection failure as an exception.
        	throw e;
        }		
        catch (Exception exception) {
        	lastErrorMsg =  exception.getMessage();
        	throw exception;
    	}
        // Either the parsed retLanc or the empty Lancamento from the start of the method.
        return Lanc;
	}
	
	/**
	 * Returns everything after the first underscore, so "dsc_Agua_com_gas" gives "Agua_com_gas"
	 * and underscores inside the value are kept. A string with no underscore gives indexOf -1, so
	 * the start index is 0 and the whole string comes back.
	 */
	private String ExtractValue(String Var) {
		// serve para retirar o valor dos campos do retorno do WS após uma inserção
		return Var.substring(Var.indexOf("_")+1 , Var.length());
	}
	
	/** 
	 * \brief CheckPassword - ver WebService
	 */
	public boolean CheckPassword(String sqlServer, String dbName, String uid, String pwd, String uidValid, String pwdValid) {
		// Checks the uidValid/pwdValid pair against the SQL settings passed in (not those in
		// MainMod) and adds a keyp value built from MainMod.AssemblyKeyP. Returns true only for a
		// trimmed reply of exactly "ok"; other replies and exceptions return false with the reason
		// in lastErrorMsg.
		lastErrorMsg = "";
    	boolean ret = false;
    	
    	// The address comes from MainMod even though the SQL settings are parameters, so
    	// MainMod.WS_ServerAddress must be set before this check runs.
    	String serveraddress = MainMod.WS_ServerAddress;
        String NAMESPACE = "http://pt.elsif.verba/verbapadservice";
        String METHOD_NAME = "CheckPassword";
        String SOAP_ACTION = "http://pt.elsif.verba/verbapadservice/IVerbaPadService/CheckPassword";
        String URL = serveraddress;

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

    	PropertyInfo _sqlServer = new PropertyInfo();
        _sqlServer.setName("sqlServer");
        _sqlServer.setValue(sqlServer);
        request.addProperty(_sqlServer);
        PropertyInfo _dbName = new PropertyInfo();
        _dbName.setName("dbName");
        _dbName.setValue(dbName);
        request.addProperty(_dbName);
        PropertyInfo _uid = new PropertyInfo();
        _uid.setName("uid");
        _uid.setValue(uid);
        request.addProperty(_uid);
        PropertyInfo _pwd = new PropertyInfo();
        _pwd.setName("pwd");
        _pwd.setValue(pwd);
        request.addProperty(_pwd);

        PropertyInfo _uidvalid = new PropertyInfo();
        _uidvalid.setName("uidvalid");
        _uidvalid.setValue(uidValid);
        request.addProperty(_uidvalid);
        PropertyInfo _pwdvalid = new PropertyInfo();
        _pwdvalid.setName("pwdvalid");
        _pwdvalid.setValue(pwdValid);
        request.addProperty(_pwdvalid);
        PropertyInfo _keyp = new PropertyInfo();
        _keyp.setName("keyp");
        // The byte array is decoded as UTF-8. Every Java platform must support that charset, so
        // the catch does not run in practice and keyp always gets a value.
        try { _keyp.setValue(new String(MainMod.AssemblyKeyP , "UTF-8")); } catch (UnsupportedEncodingException e) { e.printStackTrace(); }
        request.addProperty(_keyp);
        
        System.setProperty("http.keepAlive", "false");
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);
        final HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, 600000); //10 minutos de toleranca
        
        try {
        	androidHttpTransport.call(SOAP_ACTION, envelope);
            Object resSoap = envelope.getResponse();
            String ret_text = resSoap.toString();
            if (ret_text.trim().equals("ok"))
            	ret = true;
            else {
            	lastErrorMsg = ret_text;
            	ret = false;
            }
        }
        catch (ConnectException e) {
        	lastErrorMsg = EXECEPTION_CONNECT_MSG;
        	ret = false;
        }		
        catch (Exception exception) {
        	lastErrorMsg =  exception.getMessage();
        	exception.printStackTrace();
        	ret = false;
    	}        
        return ret;
	}
	
	/** 
	 * \brief GetValDoc - ver WebService
	 */
	public String GetValDoc(String sqlServer, String dbName, String uid, String pwd, String Utilizador, String Cliente, String ListaNumRegisto) {
		// Returns the reply for the given user, client and record list unchanged, including any
		// "exp_" text, which is not copied to lastErrorMsg. Transport failures return "0" with the
		// reason in lastErrorMsg, so a caller can tell a failure from a genuine "0" reply only by
		// checking lastErrorMsg.
		lastErrorMsg = "";
    	String ret = "";
    	
    	String serveraddress = MainMod.WS_ServerAddress;
        String NAMESPACE = "http://pt.elsif.verba/verbapadservice";
        String METHOD_NAME = "GetValDoc";
        String SOAP_ACTION = "http://pt.elsif.verba/verbapadservice/IVerbaPadService/GetValDoc";
        String URL = serveraddress;

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

    	PropertyInfo _sqlServer = new PropertyInfo();
        _sqlServer.setName("sqlServer");
        _sqlServer.setValue(sqlServer);
        request.addProperty(_sqlServer);
        PropertyInfo _dbName = new PropertyInfo();
        _dbName.setName("dbName");
        _dbName.setValue(dbName);
        request.addProperty(_dbName);
        PropertyInfo _uid = new PropertyInfo();
        _uid.setName("uid");
        _uid.setValue(uid);
        request.addProperty(_uid);
        PropertyInfo _pwd = new PropertyInfo();
        _pwd.setName("pwd");
        _pwd.setValue(pwd);
        request.addProperty(_pwd);

        PropertyInfo _Utilizador = new PropertyInfo();
        _Utilizador.setName("Utilizador");
        _Utilizador.setValue(Utilizador);
        request.addProperty(_Utilizador);
        PropertyInfo _Cliente = new PropertyInfo();
        _Cliente.setName("Cliente");
        _Cliente.setValue(Cliente);
        request.addProperty(_Cliente);
        PropertyInfo _ListaNumRegisto = new PropertyInfo();
        _ListaNumRegisto.setName("ListaNumRegisto");
        _ListaNumRegisto.setValue(ListaNumRegisto);
        request.addProperty(_ListaNumRegisto);
        
        System.setProperty("http.keepAlive", "false");
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);
        final HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, 600000); //10 minutos de toleranca
        
        try {
        	androidHttpTransport.call(SOAP_ACTION, envelope);
            Object resSoap = envelope.getResponse();
            // Returned as received, without trimming and without the "exp_" check.
            ret = resSoap.toString();
        }
        catch (ConnectException e) {
        	lastErrorMsg = EXECEPTION_CONNECT_MSG;
        	ret = "0";
        }		
        catch (Exception exception) {
        	lastErrorMsg =  exception.getMessage();
        	exception.printStackTrace();
        	ret = "0";
    	}
        return ret;
	}
	
	/** 
	 * \brief FechaDocCli2 - ver WebService
	 */
	public String FechaDocCli2(String sqlServer, String dbName, String uid, String pwd, String keyp, String tipoMov, String Utilizador
						, String Cliente, String cliFecha, String cliFechaDesc, String cliFechaMorada, String cliFechaLocal, String cliFechaCodPostal
						, String cliFechaDefere, String cliFechaContrib, String LocalCarga, String LocalDescarga, String cliFechaPais
						, String CliPagaComo, double Entregou, String Observacoes, String ListaNumRegQuantFechar
						, String iSujeitoPassivo, boolean iSetRGPD, int iRGPDValue, String iMbWayTlm) {
		// Sends the client, the CliFecha fields, load and unload places, payment form, amount
		// handed over, notes, the lines and quantities to close, iSujeitoPassivo, the RGPD choice
		// and iMbWayTlm to FechaDocCli2. Returns the trimmed reply on success, or a string
		// starting with "exp_" on any failure.
		lastErrorMsg = "";
    	String ret = "";
    	
    	String sSetRGPD;
    	String sRGPDValue;
    	// The RGPD flags are sent as "1"/"0" text. When iSetRGPD is false the value is forced to
    	// "0" whatever iRGPDValue holds: (true, 2) sends "1" and "2", and (false, 2) sends "0" and
    	// "0".
    	if (iSetRGPD) {
    		sSetRGPD = "1";
    		sRGPDValue = String.valueOf(iRGPDValue);
    	} else {
    		sSetRGPD = "0";
    		sRGPDValue = "0";    		
    	}
    	
    	String serveraddress = MainMod.WS_ServerAddress;
        String NAMESPACE = "http://pt.elsif.verba/verbapadservice";
        String METHOD_NAME = "FechaDocCli2";
        // The action is built from METHOD_NAME, so renaming the operation takes one change instead
        // of two.
        String SOAP_ACTION = "http://pt.elsif.verba/verbapadservice/IVerbaPadService/" + METHOD_NAME;
        String URL = serveraddress;

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

    	PropertyInfo _sqlServer = new PropertyInfo();
        _sqlServer.setName("sqlServer");
        _sqlServer.setValue(sqlServer);
        request.addProperty(_sqlServer);
        PropertyInfo _dbName = new PropertyInfo();
        _dbName.setName("dbName");
        _dbName.setValue(dbName);
        request.addProperty(_dbName);
        PropertyInfo _uid = new PropertyInfo();
        _uid.setName("uid");
        _uid.setValue(uid);
        request.addProperty(_uid);
        PropertyInfo _pwd = new PropertyInfo();
        _pwd.setName("pwd");
        _pwd.setValue(pwd);
        request.addProperty(_pwd);
        // keyp here is a string supplied by the caller; CheckPassword builds its own from
        // MainMod.AssemblyKeyP.
        PropertyInfo _keyp = new PropertyInfo();
        _keyp.setName("keyp");
        _keyp.setValue(keyp);
        request.addProperty(_keyp);

        PropertyInfo _TipoMov = new PropertyInfo();
        _TipoMov.setName("TipoMov");
        _TipoMov.setValue(tipoMov);
        request.addProperty(_TipoMov);
        PropertyInfo _Utilizador = new PropertyInfo();
        _Utilizador.setName("Utilizador");
        _Utilizador.setValue(Utilizador);
        request.addProperty(_Utilizador);
        PropertyInfo _Cliente = new PropertyInfo();
        _Cliente.setName("Cliente");
        _Cliente.setValue(Cliente);
        request.addProperty(_Cliente);
        PropertyInfo _CliFecha = new PropertyInfo();
        _CliFecha.setName("CliFecha");
        _CliFecha.setValue(cliFecha);
        request.addProperty(_CliFecha);
        PropertyInfo _CliFechaDesc = new PropertyInfo();
        _CliFechaDesc.setName("CliFechaDesc");
        _CliFechaDesc.setValue(cliFechaDesc);
        request.addProperty(_CliFechaDesc);
        PropertyInfo _CliFechaMorada = new PropertyInfo();
        _CliFechaMorada.setName("CliFechaMorada");
        _CliFechaMorada.setValue(cliFechaMorada);
        request.addProperty(_CliFechaMorada);
        PropertyInfo _CliFechaLocal = new PropertyInfo();
        _CliFechaLocal.setName("CliFechaLocal");
        _CliFechaLocal.setValue(cliFechaLocal);
        request.addProperty(_CliFechaLocal);
        PropertyInfo _CliFechaCodPostal = new PropertyInfo();
        _CliFechaCodPostal.setName("CliFechaCodPostal");
        _CliFechaCodPostal.setValue(cliFechaCodPostal);
        request.addProperty(_CliFechaCodPostal);
        PropertyInfo _CliFechaDefere = new PropertyInfo();
        _CliFechaDefere.setName("CliFechaDefere");
        _CliFechaDefere.setValue(cliFechaDefere);
        request.addProperty(_CliFechaDefere);
        PropertyInfo _CliFechaContrib = new PropertyInfo();
        _CliFechaContrib.setName("CliFechaContrib");
        _CliFechaContrib.setValue(cliFechaContrib);
        request.addProperty(_CliFechaContrib);
        PropertyInfo _LocalCarga = new PropertyInfo();
        _LocalCarga.setName("LocalCarga");
        _LocalCarga.setValue(LocalCarga);
        request.addProperty(_LocalCarga);
        PropertyInfo _LocalDescarga = new PropertyInfo();
        _LocalDescarga.setName("LocalDescarga");
        _LocalDescarga.setValue(LocalDescarga);
        request.addProperty(_LocalDescarga);
        PropertyInfo _CliFechaPais = new PropertyInfo();
        _CliFechaPais.setName("CliFechaPais");
        _CliFechaPais.setValue(cliFechaPais);
        request.addProperty(_CliFechaPais);
        PropertyInfo _cliPagaComo = new PropertyInfo();
        _cliPagaComo.setName("CliPagaComo");
        _cliPagaComo.setValue(CliPagaComo);
        request.addProperty(_cliPagaComo);

        PropertyInfo _Entregou = new PropertyInfo();
        _Entregou.setName("Entregou");
        // The amount handed over goes as formatted text from Funcoes.string_FDNumHash with 4 as
        // its second argument, like the quantities elsewhere.
        _Entregou.setValue(Funcoes.string_FDNumHash(Entregou, 4));
        request.addProperty(_Entregou);
        PropertyInfo _Observacoes = new PropertyInfo();
        _Observacoes.setName("Observacoes");
        // "\r\n" must be replaced first. Text "a\r\nb" becomes "a<@rn>b"; if lone "\r" were
        // replaced first, the same text would become "a<@rn><@rn>b", two markers for one line
        // break. Observacoes must not be null.
        _Observacoes.setValue(Observacoes.replace("\r\n", "<@rn>").replace("\r", "<@rn>").replace("\n", "<@rn>"));
        request.addProperty(_Observacoes);
        PropertyInfo _ListaNumRegQuantFechar = new PropertyInfo();
        _ListaNumRegQuantFechar.setName("ListaNumRegQuantFechar");
        // Passed through unchanged; its record and quantity separators are set by the caller and
        // the service.
        _ListaNumRegQuantFechar.setValue(ListaNumRegQuantFechar);
        request.addProperty(_ListaNumRegQuantFechar);
        
        PropertyInfo _iSujeitoPassivo = new PropertyInfo();
        _iSujeitoPassivo.setName("iSujeitoPassivo");
        _iSujeitoPassivo.setValue(iSujeitoPassivo);
        request.addProperty(_iSujeitoPassivo);
        
        // RGPD
        PropertyInfo _iSetRGPD = new PropertyInfo();
        _iSetRGPD.setName("iSetRGPD");
        _iSetRGPD.setValue(sSetRGPD);
        request.addProperty(_iSetRGPD);
        PropertyInfo _iRGPDValue = new PropertyInfo();
        _iRGPDValue.setName("iRGPD_Value");
        _iRGPDValue.setValue(sRGPDValue);
        request.addProperty(_iRGPDValue);
        
        // MBWAY
        PropertyInfo _iMbWayTlm = new PropertyInfo();
        _iMbWayTlm.setName("iMbWayTlm");
        _iMbWayTlm.setValue(iMbWayTlm);
        request.addProperty(_iMbWayTlm);
        
        System.setProperty("http.keepAlive", "false");
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);
        final HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, 600000); //10 minutos de toleranca
        
        try {
        	androidHttpTransport.call(SOAP_ACTION, envelope);
            Object resSoap = envelope.getResponse();
            ret = resSoap.toString();
            // The reply is trimmed and lowercased before the test, so " EXP_..." still counts as
            // an error. Such replies are returned untrimmed, while successful replies are returned
            // trimmed.
            if (ret.trim().toLowerCase().startsWith("exp_"))
            {
            	lastErrorMsg = ret;
            }
            else ret = ret.trim(); 
        }
        catch (ConnectException e) {
        	lastErrorMsg = EXECEPTION_CONNECT_MSG;
        	// The return value uses the exception's own message, not EXECEPTION_CONNECT_MSG, so on
        	// a connection failure the returned text and lastErrorMsg differ.
        	ret = "exp_" + e.getMessage();
        }		
        catch (Exception exception) {
        	lastErrorMsg =  exception.getMessage();
        	exception.printStackTrace();
        	ret = "exp_" + exception.getMessage();
    	}		
        return ret;
	}
	
	/** 
	 * \brief ValidaCodPost - ver WebService
	 */
	public boolean ValidaCodPost(String sqlServer, String dbName, String uid, String pwd, String codpost) {
		// Checks a postal code through the ValidCodPost operation, using the SQL settings passed
		// in. Any reply whose trimmed text starts with "ok" counts as success, a looser test than
		// the exact match in CheckPassword and ValidaContrib.
		lastErrorMsg = "";
    	boolean ret = false;
    	
    	String serveraddress = MainMod.WS_ServerAddress;
        String NAMESPACE = "http://pt.elsif.verba/verbapadservice";
        String METHOD_NAME = "ValidCodPost";
        String SOAP_ACTION = "http://pt.elsif.verba/verbapadservice/IVerbaPadService/ValidCodPost";
        String URL = serveraddress;

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

    	PropertyInfo _sqlServer = new PropertyInfo();
        _sqlServer.setName("sqlServer");
        _sqlServer.setValue(sqlServer);
        request.addProperty(_sqlServer);
        PropertyInfo _dbName = new PropertyInfo();
        _dbName.setName("dbName");
        _dbName.setValue(dbName);
        request.addProperty(_dbName);
        PropertyInfo _uid = new PropertyInfo();
        _uid.setName("uid");
        _uid.setValue(uid);
        request.addProperty(_uid);
        PropertyInfo _pwd = new PropertyInfo();
        _pwd.setName("pwd");
        _pwd.setValue(pwd);
        request.addProperty(_pwd);

        PropertyInfo _codpost = new PropertyInfo();
        _codpost.setName("codpost");
        _codpost.setValue(codpost);
        request.addProperty(_codpost);
        
        System.setProperty("http.keepAlive", "false");
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);
        final HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, 600000); //10 minutos de toleranca
        
        try {
        	androidHttpTransport.call(SOAP_ACTION, envelope);
            Object resSoap = envelope.getResponse();
            String ret_text = resSoap.toString();
            // "ok", "okay" and "ok;..." all pass this prefix test.
            if (ret_text.trim().startsWith("ok"))
            	ret = true;
            else {
            	lastErrorMsg = ret_text;
            	ret = false;
            }
        }
        catch (ConnectException e) {
        	lastErrorMsg = EXECEPTION_CONNECT_MSG;
        	ret = false;
        }		
        catch (Exception exception) {
        	lastErrorMsg =  exception.getMessage();
        	exception.printStackTrace();
        	ret = false;
    	}        
        return ret;
	}
	
	/** 
	 * \brief ConfirmaPedidosCozinha - ver WebService
	 */
	public String ConfirmaPedidosCozinha(String Cliente, String ListaIdentificaMovPro) {
		// Posts a client and a list of line identifiers and returns the raw reply. Only transport
		// failures are detected, returning "0" with lastErrorMsg set; an "exp_" reply is passed
		// back to the caller as it is.
		lastErrorMsg = "";
    	String ret = "";
    	
    	String serveraddress = MainMod.WS_ServerAddress;
        String NAMESPACE = "http://pt.elsif.verba/verbapadservice";
        String METHOD_NAME = "ConfirmaPedidosCozinha";
        String SOAP_ACTION = "http://pt.elsif.verba/verbapadservice/IVerbaPadService/" + METHOD_NAME;
        String URL = serveraddress;

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

    	PropertyInfo _sqlServer = new PropertyInfo();
        _sqlServer.setName("sqlServer");
        _sqlServer.setValue(MainMod.WS_SQLServer);
        request.addProperty(_sqlServer);
        PropertyInfo _dbName = new PropertyInfo();
        _dbName.setName("dbName");
        _dbName.setValue(MainMod.WS_SQLDataBase);
        request.addProperty(_dbName);
        PropertyInfo _uid = new PropertyInfo();
        _uid.setName("uid");
        _uid.setValue(MainMod.WS_SQLLogin);
        request.addProperty(_uid);
        PropertyInfo _pwd = new PropertyInfo();
        _pwd.setName("pwd");
        _pwd.setValue(MainMod.WS_SQLPwd);
        request.addProperty(_pwd);

        PropertyInfo _cliente = new PropertyInfo();
        _cliente.setName("Cliente");
        _cliente.setValue(Cliente);
        request.addProperty(_cliente);
        PropertyInfo _listaidentifica = new PropertyInfo();
        _listaidentifica.setName("ListaIdentificaMovPro");
        _listaidentifica.setValue(ListaIdentificaMovPro);
        request.addProperty(_listaidentifica);
        
        System.setProperty("http.keepAlive", "false");
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);
        final HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, 600000); //10 minutos de toleranca
        
        try {
        	androidHttpTransport.call(SOAP_ACTION, envelope);
            Object resSoap = envelope.getResponse();
            ret = resSoap.toString();
        }
        catch (ConnectException e) {
        	lastErrorMsg = EXECEPTION_CONNECT_MSG;
        	// "0" on failure, so callers cannot tell it from a reply of "0" without checking
        	// lastErrorMsg.
        	ret = "0";
        }		
        catch (Exception exception) {
        	lastErrorMsg =  exception.getMessage();
        	exception.printStackTrace();
        	ret = "0";
    	}        
        return ret;
	}
	
	/** 
	 * \brief ValidaContrib - ver WebService
	 */
	public boolean ValidaContrib(String contribuinte) {
		// Sends the contribuinte value alone, with no SQL credentials or user. Returns true only
		// for an exact trimmed "ok"; otherwise false, with the service text or exception message
		// in lastErrorMsg.
		lastErrorMsg = "";
    	boolean ret = false;
    	
    	String serveraddress = MainMod.WS_ServerAddress;
        String NAMESPACE = "http://pt.elsif.verba/verbapadservice";
        String METHOD_NAME = "ValidaContrib";
        String SOAP_ACTION = "http://pt.elsif.verba/verbapadservice/IVerbaPadService/ValidaContrib";
        String URL = serveraddress;

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

        PropertyInfo _contrib = new PropertyInfo();
        _contrib.setName("Contribuinte");
        _contrib.setValue(contribuinte);
        request.addProperty(_contrib);
        
        System.setProperty("http.keepAlive", "false");
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);
        final HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, 600000); //10 minutos de toleranca
        
        try {
        	androidHttpTransport.call(SOAP_ACTION, envelope);
            Object resSoap = envelope.getResponse();
            String ret_text = resSoap.toString();
            if (ret_text.trim().equals("ok"))
            	ret = true;
            else {
            	lastErrorMsg = ret_text;
            	ret = false;
            }
        }
        catch (ConnectException e) {
        	lastErrorMsg = EXECEPTION_CONNECT_MSG;
        	ret = false;
        }		
        catch (Exception exception) {
        	lastErrorMsg =  exception.getMessage();
        	exception.printStackTrace();
        	ret = false;
    	}        
        return ret;
	}

	/** 
	 * \brief SimulaDocAlteraQuant - ver WebService
	 */
	public DocSimula SimulaDocAlteraQuant(String listaSimula) {
		// Asks the service to compute line totals and a document total for listaSimula and returns
		// a DocSimula filled from the reply. The object is never null: on failure it is empty or
		// partly filled, and lastErrorMsg holds the reason.
		DocSimula ret = new DocSimula();
		lastErrorMsg = "";
    	
    	String serveraddress = MainMod.WS_ServerAddress;
        String NAMESPACE = "http://pt.elsif.verba/verbapadservice";
        String METHOD_NAME = "SimulaDocAlteraQuant";
        String SOAP_ACTION = "http://pt.elsif.verba/verbapadservice/IVerbaPadService/" + METHOD_NAME;
        String URL = serveraddress;

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

    	PropertyInfo _sqlServer = new PropertyInfo();
        _sqlServer.setName("sqlServer");
        _sqlServer.setValue(MainMod.WS_SQLServer);
        request.addProperty(_sqlServer);
        PropertyInfo _dbName = new PropertyInfo();
        _dbName.setName("dbName");
        _dbName.setValue(MainMod.WS_SQLDataBase);
        request.addProperty(_dbName);
        PropertyInfo _uid = new PropertyInfo();
        _uid.setName("uid");
        _uid.setValue(MainMod.WS_SQLLogin);
        request.addProperty(_uid);
        PropertyInfo _pwd = new PropertyInfo();
        _pwd.setName("pwd");
        _pwd.setValue(MainMod.WS_SQLPwd);
        request.addProperty(_pwd);
        
        PropertyInfo _listasimula = new PropertyInfo();
        _listasimula.setName("listasimula");
        _listasimula.setValue(listaSimula);
        request.addProperty(_listasimula);
        
        System.setProperty("http.keepAlive", "false");
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);
        final HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, 600000); //10 minutos de toleranca
        
        try {
        	androidHttpTransport.call(SOAP_ACTION, envelope);
            Object resSoap = envelope.getResponse();
            String ret_text = resSoap.toString();
            // The "exp_" test is case-sensitive here, unlike in PodeAlterarLinha and the list
            // calls, so an upper-case prefix would be parsed as data.
            if (ret_text.trim().startsWith("exp_"))
            	lastErrorMsg = ret_text;
            else {
            	String[] lista = ret_text.split(";");
            	for (int i = 0; i < lista.length; i++) {
            		if (lista[i].startsWith("li:")) {
            			// Lancamento do documento
            			DocSimulaLinha lanc = new DocSimulaLinha();
            			// A line field with fewer than three parts throws an index exception;
            			// lines added before it stay in the object that is returned after the
            			// catch.
            			String[] itemLinha = lista[i].split(":");
            			lanc.numRegisto = Funcoes.int_dr(itemLinha[1]);
            			lanc.totLinha = Funcoes.double_dr(itemLinha[2]);
            			// Lines are appended in reply order; a repeated record number adds a
            			// second entry rather than replacing the first.
            			ret.lanc.add(lanc);
            		}
            		else if (lista[i].startsWith("totdoc:"))
            			ret.TotalDoc = Funcoes.double_dr(lista[i].split(":")[1]);
            	}
            }
        }
        catch (ConnectException e) {
        	lastErrorMsg = EXECEPTION_CONNECT_MSG;
        }		
        catch (Exception exception) {
        	lastErrorMsg =  exception.getMessage();
        	exception.printStackTrace();
    	}        
        return ret;
	}	
	
	/** 
	 * \brief MudaMesa - ver WebService
	 */
	public String MudaMesa(String Cliente, String NovoCliente) {
		// Sends Cliente and NovoCliente for the active user. An empty string means success;
		// anything else starts with "exp_", either the service's own text or the prefixed
		// connection or exception message.
		String ret = "";
		lastErrorMsg = "";
    	
    	String serveraddress = MainMod.WS_ServerAddress;
        String NAMESPACE = "http://pt.elsif.verba/verbapadservice";
        String METHOD_NAME = "MudaMesa";
        String SOAP_ACTION = "http://pt.elsif.verba/verbapadservice/IVerbaPadService/" + METHOD_NAME;
        String URL = serveraddress;

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

    	PropertyInfo _sqlServer = new PropertyInfo();
        _sqlServer.setName("sqlServer");
        _sqlServer.setValue(MainMod.WS_SQLServer);
        request.addProperty(_sqlServer);
        PropertyInfo _dbName = new PropertyInfo();
        _dbName.setName("dbName");
        _dbName.setValue(MainMod.WS_SQLDataBase);
        request.addProperty(_dbName);
        PropertyInfo _uid = new PropertyInfo();
        _uid.setName("uid");
        _uid.setValue(MainMod.WS_SQLLogin);
        request.addProperty(_uid);
        PropertyInfo _pwd = new PropertyInfo();
        _pwd.setName("pwd");
        _pwd.setValue(MainMod.WS_SQLPwd);
        request.addProperty(_pwd);
        
        PropertyInfo _Utilizador = new PropertyInfo();
        _Utilizador.setName("Utilizador");
        _Utilizador.setValue(MainMod.UtilizadorActivo.Utilizador);
        request.addProperty(_Utilizador);
        PropertyInfo _Cliente = new PropertyInfo();
        _Cliente.setName("Cliente");
        _Cliente.setValue(Cliente);
        request.addProperty(_Cliente);
        PropertyInfo _NovoCliente = new PropertyInfo();
        _NovoCliente.setName("NovoCliente");
        _NovoCliente.setValue(NovoCliente);
        request.addProperty(_NovoCliente);
        
        System.setProperty("http.keepAlive", "false");
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);
        final HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, 600000); //10 minutos de toleranca
        
        try {
        	androidHttpTransport.call(SOAP_ACTION, envelope);
            Object resSoap = envelope.getResponse();
            String ret_text = resSoap.toString();
            // A reply without "exp_" is discarded, so success always returns the initial "",
            // whatever the service said.
            if (ret_text.trim().startsWith("exp_")) {
            	lastErrorMsg = ret_text;
            	ret = ret_text;
            }
        }
        catch (ConnectException e) {
        	lastErrorMsg = EXECEPTION_CONNECT_MSG;
        	ret = "exp_" + lastErrorMsg;
        }		
        catch (Exception exception) {
        	lastErrorMsg =  exception.getMessage();
        	exception.printStackTrace();
        	ret = "exp_" + lastErrorMsg;
    	}        
        return ret;
	}		

	/** 
	 * \brief MudaDescMesa - ver WebService
	 */
	public String MudaDescMesa(String Cliente, String NovaDescricao) {
		// Same contract as MudaMesa, with NovaDesc in place of NovoCliente: "" on success and
		// "exp_" text otherwise.
		String ret = "";
		lastErrorMsg = "";
    	
    	String serveraddress = MainMod.WS_ServerAddress;
        String NAMESPACE = "http://pt.elsif.verba/verbapadservice";
        String METHOD_NAME = "MudaDescMesa";
        String SOAP_ACTION = "http://pt.elsif.verba/verbapadservice/IVerbaPadService/" + METHOD_NAME;
        String URL = serveraddress;

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

    	PropertyInfo _sqlServer = new PropertyInfo();
        _sqlServer.setName("sqlServer");
        _sqlServer.setValue(MainMod.WS_SQLServer);
        request.addProperty(_sqlServer);
        PropertyInfo _dbName = new PropertyInfo();
        _dbName.setName("dbName");
        _dbName.setValue(MainMod.WS_SQLDataBase);
        request.addProperty(_dbName);
        PropertyInfo _uid = new PropertyInfo();
        _uid.setName("uid");
        _uid.setValue(MainMod.WS_SQLLogin);
        request.addProperty(_uid);
        PropertyInfo _pwd = new PropertyInfo();
        _pwd.setName("pwd");
        _pwd.setValue(MainMod.WS_SQLPwd);
        request.addProperty(_pwd);
        
        PropertyInfo Utilizador = new PropertyInfo();
        Utilizador.setName("Utilizador");
        Utilizador.setValue(MainMod.UtilizadorActivo.Utilizador);
        request.addProperty(Utilizador);
        PropertyInfo _Cliente = new PropertyInfo();
        _Cliente.setName("Cliente");
        _Cliente.setValue(Cliente);
        request.addProperty(_Cliente);
        PropertyInfo _NovaDesc = new PropertyInfo();
        _NovaDesc.setName("NovaDesc");
        _NovaDesc.setValue(NovaDescricao);
        request.addProperty(_NovaDesc);
        
        System.setProperty("http.keepAlive", "false");
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);
        final HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, 600000); //10 minutos de toleranca
        
        try {
        	androidHttpTransport.call(SOAP_ACTION, envelope);
            Object resSoap = envelope.getResponse();
            String ret_text = resSoap.toString();
            // The chained assignment stores the same error text in both lastErrorMsg and the
            // return value.
            if (ret_text.trim().startsWith("exp_"))
            	lastErrorMsg = ret = ret_text;
        }
        catch (ConnectException e) {
        	lastErrorMsg = EXECEPTION_CONNECT_MSG;
        	ret = "exp_" + lastErrorMsg;
        }		
        catch (Exception exception) {
        	lastErrorMsg =  exception.getMessage();
        	exception.printStackTrace();
        	ret = "exp_" + lastErrorMsg;
    	}        
        return ret;
	}			


	/** 
	 * \brief SetPin - ver WebService
	 */
	public String SetPin(String Utilizador, String PIN) {
		// Sends a user's PIN and returns the service's reply on success. Failure results differ:
		// an "exp_" reply or a refused connection returns "" with the reason only in lastErrorMsg,
		// while other exceptions return the bare message without the "exp_" prefix.
		String ret = "";
		lastErrorMsg = "";
    	
    	String serveraddress = MainMod.WS_ServerAddress;
        String NAMESPACE = "http://pt.elsif.verba/verbapadservice";
        String METHOD_NAME = "SetPin";
        String SOAP_ACTION = "http://pt.elsif.verba/verbapadservice/IVerbaPadService/" + METHOD_NAME;
        String URL = serveraddress;

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

    	PropertyInfo _sqlServer = new PropertyInfo();
        _sqlServer.setName("sqlServer");
        _sqlServer.setValue(MainMod.WS_SQLServer);
        request.addProperty(_sqlServer);
        PropertyInfo _dbName = new PropertyInfo();
        _dbName.setName("dbName");
        _dbName.setValue(MainMod.WS_SQLDataBase);
        request.addProperty(_dbName);
        PropertyInfo _uid = new PropertyInfo();
        _uid.setName("uid");
        _uid.setValue(MainMod.WS_SQLLogin);
        request.addProperty(_uid);
        PropertyInfo _pwd = new PropertyInfo();
        _pwd.setName("pwd");
        _pwd.setValue(MainMod.WS_SQLPwd);
        request.addProperty(_pwd);
        
        PropertyInfo _Utilizador = new PropertyInfo();
        _Utilizador.setName("Utilizador");
        _Utilizador.setValue(Utilizador);
        request.addProperty(_Utilizador);
        
        PropertyInfo _Pin = new PropertyInfo();
        _Pin.setName("Pin");
        _Pin.setValue(PIN);
        request.addProperty(_Pin);
        
        System.setProperty("http.keepAlive", "false");
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);
        final HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, 600000); //10 minutos de toleranca
        
        try {
        	androidHttpTransport.call(SOAP_ACTION, envelope);
            Object resSoap = envelope.getResponse();
            String ret_text = resSoap.toString();
            // Case-sensitive after trim, so only a lower-case "exp_" is treated as an error.
            if (ret_text.trim().startsWith("exp_"))
            	lastErrorMsg = ret_text;
            else ret = ret_text;
        }
        catch (ConnectException e) {
        	lastErrorMsg = EXECEPTION_CONNECT_MSG;
        }		
        catch (Exception exception) {
        	lastErrorMsg =  exception.getMessage();
        	exception.printStackTrace();
        	// No "exp_" prefix here, so a caller testing the prefix would take this message for a
        	// normal reply.
        	ret = lastErrorMsg;
    	}        
        return ret;
	}			


	/** 
	 * \brief DocToPrinter - ver WebService
	 */
	public String DocToPrinter(String MachineName, String Printer, String Tipo, String Numero, String Ano) {
		// Sends the machine, printer and document Tipo, Numero and Ano for the active user and
		// returns the reply text. Failures follow SetPin's pattern: "" for an "exp_" reply or a
		// refused connection, and the exception message for other errors.
		String ret = "";
		lastErrorMsg = "";
    	
    	String serveraddress = MainMod.WS_ServerAddress;
        String NAMESPACE = "http://pt.elsif.verba/verbapadservice";
        String METHOD_NAME = "DocToPrinter";
        String SOAP_ACTION = "http://pt.elsif.verba/verbapadservice/IVerbaPadService/" + METHOD_NAME;
        String URL = serveraddress;

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

    	PropertyInfo _sqlServer = new PropertyInfo();
        _sqlServer.setName("sqlServer");
        _sqlServer.setValue(MainMod.WS_SQLServer);
        request.addProperty(_sqlServer);
        PropertyInfo _dbName = new PropertyInfo();
        _dbName.setName("dbName");
        _dbName.setValue(MainMod.WS_SQLDataBase);
        request.addProperty(_dbName);
        PropertyInfo _uid = new PropertyInfo();
        _uid.setName("uid");
        _uid.setValue(MainMod.WS_SQLLogin);
        request.addProperty(_uid);
        PropertyInfo _pwd = new PropertyInfo();
        _pwd.setName("pwd");
        _pwd.setValue(MainMod.WS_SQLPwd);
        request.addProperty(_pwd);
        
        PropertyInfo Utilizador = new PropertyInfo();
        Utilizador.setName("Utilizador");
        Utilizador.setValue(MainMod.UtilizadorActivo.Utilizador);
        request.addProperty(Utilizador);
        
        PropertyInfo _MachineName = new PropertyInfo();
        _MachineName.setName("MachineName");
        _MachineName.setValue(MachineName);
        request.addProperty(_MachineName);
        PropertyInfo _Printer = new PropertyInfo();
        _Printer.setName("Printer");
        _Printer.setValue(Printer);
        request.addProperty(_Printer);
        PropertyInfo _Tipo = new PropertyInfo();
        _Tipo.setName("Tipo");
        _Tipo.setValue(Tipo);
        request.addProperty(_Tipo);
        PropertyInfo _Numero = new PropertyInfo();
        _Numero.setName("Numero");
        _Numero.setValue(Numero);
        request.addProperty(_Numero);
        PropertyInfo _Ano = new PropertyInfo();
        _Ano.setName("Ano");
        _Ano.setValue(Ano);
        request.addProperty(_Ano);
        
        System.setProperty("http.keepAlive", "false");
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);
        final HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, 600000); //10 minutos de toleranca
        
        try {
        	androidHttpTransport.call(SOAP_ACTION, envelope);
            Object resSoap = envelope.getResponse();
            String ret_text = resSoap.toString();
            if (ret_text.trim().startsWith("exp_"))
            	lastErrorMsg = ret_text;
            else ret = ret_text;
        }
        catch (ConnectException e) {
        	lastErrorMsg = EXECEPTION_CONNECT_MSG;
        }		
        catch (Exception exception) {
        	lastErrorMsg =  exception.getMessage();
        	exception.printStackTrace();
        	ret = lastErrorMsg;
    	}        
        return ret;
	}			

	
	
	/** 
	 * \brief EntregaPedidosProntos - ver WebService
	 */
	public boolean EntregaPedidosProntos(String ListaPedidos) {
		// Returns true for any reply that does not begin with "exp_" in any case; the reply's
		// content is not checked further.
		lastErrorMsg = "";
    	
    	String serveraddress = MainMod.WS_ServerAddress;
        String NAMESPACE = "http://pt.elsif.verba/verbapadservice";
        String METHOD_NAME = "EntregaPedidosProntos";
        String SOAP_ACTION = "http://pt.elsif.verba/verbapadservice/IVerbaPadService/" + METHOD_NAME;
        String URL = serveraddress;

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

    	PropertyInfo _sqlServer = new PropertyInfo();
        _sqlServer.setName("sqlServer");
        _sqlServer.setValue(MainMod.WS_SQLServer);
        request.addProperty(_sqlServer);
        PropertyInfo _dbName = new PropertyInfo();
        _dbName.setName("dbName");
        _dbName.setValue(MainMod.WS_SQLDataBase);
        request.addProperty(_dbName);
        PropertyInfo _uid = new PropertyInfo();
        _uid.setName("uid");
        _uid.setValue(MainMod.WS_SQLLogin);
        request.addProperty(_uid);
        PropertyInfo _pwd = new PropertyInfo();
        _pwd.setName("pwd");
        _pwd.setValue(MainMod.WS_SQLPwd);
        request.addProperty(_pwd);
        
        PropertyInfo _ListaPedidos = new PropertyInfo();
        _ListaPedidos.setName("listapedidos");
        _ListaPedidos.setValue(ListaPedidos);
        request.addProperty(_ListaPedidos);
        
        System.setProperty("http.keepAlive", "false");
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);
        final HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, 600000); //10 minutos de toleranca
        
        try {
        	androidHttpTransport.call(SOAP_ACTION, envelope);
            Object resSoap = envelope.getResponse();
            String ret_text = resSoap.toString();
            if (ret_text.toLowerCase().startsWith("exp_")) {
            	// substring(4) drops the four characters of "exp_", so "exp_no rows" leaves "no
            	// rows" in lastErrorMsg. The list calls keep the prefix instead.
            	lastErrorMsg = ret_text.substring(4);
            	return false;
            }
        }
        catch (ConnectException e) {
        	lastErrorMsg = EXECEPTION_CONNECT_MSG;
        	return false;
        }		
        catch (Exception exception) {
        	lastErrorMsg =  exception.getMessage();
        	return false;
    	}        
        return true;
	}			
	
	
	/** 
	 * \brief GetPedidosCozinha - ver WebService
	 */
	public boolean GetPedidosCozinha(String zona, boolean paraentrega, String utilizador) {
		// Downloads a table for the zone and user as Base64 text and writes the decoded bytes over
		// the file MainMod.DB_TransfTabName in the app's databases directory. It encrypts the file
		// there when FuncoesDB reports state 0. Returns true only when the file was written and
		// the check and encryption finished without throwing.
		lastErrorMsg = "";
    	boolean ret = false;
    	
    	String serveraddress = MainMod.WS_ServerAddress;
        String NAMESPACE = "http://pt.elsif.verba/verbapadservice";
        String METHOD_NAME = "GetPainelPedidosCozinha";
        String SOAP_ACTION = "http://pt.elsif.verba/verbapadservice/IVerbaPadService/" + METHOD_NAME;
        String URL = serveraddress;

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

    	PropertyInfo _sqlServer = new PropertyInfo();
        _sqlServer.setName("sqlServer");
        _sqlServer.setValue(MainMod.WS_SQLServer);
        request.addProperty(_sqlServer);
        PropertyInfo _dbName = new PropertyInfo();
        _dbName.setName("dbName");
        _dbName.setValue(MainMod.WS_SQLDataBase);
        request.addProperty(_dbName);
        PropertyInfo _uid = new PropertyInfo();
        _uid.setName("uid");
        _uid.setValue(MainMod.WS_SQLLogin);
        request.addProperty(_uid);
        PropertyInfo _pwd = new PropertyInfo();
        _pwd.setName("pwd");
        _pwd.setValue(MainMod.WS_SQLPwd);
        request.addProperty(_pwd);

        PropertyInfo _Zona = new PropertyInfo();
        _Zona.setName("Zona");
        _Zona.setValue(zona);
        request.addProperty(_Zona);
        PropertyInfo _ParaEntrega = new PropertyInfo();
        _ParaEntrega.setName("paraentrega");
        // Sent as a boolean property, the only value in this request that is not a string.
        _ParaEntrega.setValue(paraentrega);
        request.addProperty(_ParaEntrega);
        PropertyInfo _utilizador = new PropertyInfo();
        _utilizador.setName("utilizador");
        _utilizador.setValue(utilizador);
        request.addProperty(_utilizador);
        
        System.setProperty("http.keepAlive", "false");
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);
        final HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, 600000); //10 minutos de toleranca
        
        try {
        	androidHttpTransport.call(SOAP_ACTION, envelope);
            Object resSoap = envelope.getResponse();
            String ret_text = resSoap.toString();
            // An error reply leaves the existing table file untouched and returns false with the
            // prefix-stripped reason.
            if (ret_text.toLowerCase().startsWith("exp_")) {
            	lastErrorMsg = ret_text.substring(4);
            }
            else {
            	// IMPORTAR TABELA
    			byte[] byteArray = Base64.decode(ret_text);
            	// ret becomes true only after decoding succeeded, because a decode failure jumps
            	// to the outer catch with ret still false. A failure while writing or encrypting
            	// sets it back to false in the inner catch.
            	ret = true;
    			try {
    				// Fixed path in the package's private data directory; java.io.File collapses
    				// the leading double slash, and each call truncates and replaces the previous
    				// table.
    				File tmpfile = new File("//data/data/" + m_ctx.getPackageName() + "/databases/" + MainMod.DB_TransfTabName);
    				// try-with-resources closes the stream before the state check reads the file,
    				// so the check sees every written byte.
    				try (FileOutputStream fos = new FileOutputStream(tmpfile)) {
    					fos.write(byteArray);
    				}

    				// Verifica se a BD está encriptada e encripta-a caso necessário
    				int chk = FuncoesDB.getDatabaseState(tmpfile);
    				// Only state 0 triggers encryption, keyed with the device id from MainMod; any
    				// other state leaves the file as written.
    				if (chk == 0) { // BD não está encriptada
    					FuncoesDB_Enc.encryptDB(m_ctx, tmpfile, MainMod.getDeviceID_SoUsarNoDB_DeviceID(m_ctx));
    				}
    			} catch (Exception e) {
    				lastErrorMsg = e.getMessage();
    				ret = false;
    			}           	
            }
        }
        catch (ConnectException e) {
        	lastErrorMsg = EXECEPTION_CONNECT_MSG;
        }		
        catch (Exception exception) {
        	lastErrorMsg =  exception.getMessage();
    	}

        return ret;
	}			

	/** 
	 * \brief GetPedidosClientes - ver WebService
	 */
	public boolean GetPedidosClientes(String zona, String utilizador) {
		// Same download-and-store path as GetPedidosCozinha, against GetPainelPedidosCliente and
		// without the paraentrega flag. Both write to the same file, so whichever runs later
		// replaces the other's table.
		lastErrorMsg = "";
    	boolean ret = false;
    	
    	String serveraddress = MainMod.WS_ServerAddress;
        String NAMESPACE = "http://pt.elsif.verba/verbapadservice";
        String METHOD_NAME = "GetPainelPedidosCliente";
        String SOAP_ACTION = "http://pt.elsif.verba/verbapadservice/IVerbaPadService/" + METHOD_NAME;
        String URL = serveraddress;

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

    	PropertyInfo _sqlServer = new PropertyInfo();
        _sqlServer.setName("sqlServer");
        _sqlServer.setValue(MainMod.WS_SQLServer);
        request.addProperty(_sqlServer);
        PropertyInfo _dbName = new PropertyInfo();
        _dbName.setName("dbName");
        _dbName.setValue(MainMod.WS_SQLDataBase);
        request.addProperty(_dbName);
        PropertyInfo _uid = new PropertyInfo();
        _uid.setName("uid");
        _uid.setValue(MainMod.WS_SQLLogin);
        request.addProperty(_uid);
        PropertyInfo _pwd = new PropertyInfo();
        _pwd.setName("pwd");
        _pwd.setValue(MainMod.WS_SQLPwd);
        request.addProperty(_pwd);

        PropertyInfo _Zona = new PropertyInfo();
        _Zona.setName("Zona");
        _Zona.setValue(zona);
        request.addProperty(_Zona);
        PropertyInfo _utilizador = new PropertyInfo();
        _utilizador.setName("utilizador");
        _utilizador.setValue(utilizador);
        request.addProperty(_utilizador);
        
        System.setProperty("http.keepAlive", "false");
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);
        final HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, 600000); //10 minutos de toleranca
        
        try {
        	androidHttpTransport.call(SOAP_ACTION, envelope);
            Object resSoap = envelope.getResponse();
            String ret_text = resSoap.toString();
            if (ret_text.toLowerCase().startsWith("exp_")) {
            	// Error text is stored without its "exp_" prefix, and the file from any earlier
            	// download is left in place.
            	lastErrorMsg = ret_text.substring(4);
            }
            else {
            	// IMPORTAR TABELA
    			byte[] byteArray = Base64.decode(ret_text);
            	ret = true;
    			try {
    				// Same target file as GetPedidosCozinha; callers must finish using one table
    				// before requesting the other.
    				File tmpfile = new File("//data/data/" + m_ctx.getPackageName() + "/databases/" + MainMod.DB_TransfTabName);
    				try (FileOutputStream fos = new FileOutputStream(tmpfile)) {
    					fos.write(byteArray);
    				}

    				// Verifica se a BD está encriptada e encripta-a caso necessário
    				int chk = FuncoesDB.getDatabaseState(tmpfile);
    				if (chk == 0) { // BD não está encriptada
    					FuncoesDB_Enc.encryptDB(m_ctx, tmpfile, MainMod.getDeviceID_SoUsarNoDB_DeviceID(m_ctx));
    				}
    			} catch (Exception e) {
    				lastErrorMsg = e.getMessage();
    				ret = false;
    			}           	
            }
        }
        catch (ConnectException e) {
        	lastErrorMsg = EXECEPTION_CONNECT_MSG;
        }		
        catch (Exception exception) {
        	lastErrorMsg =  exception.getMessage();
    	}
        
        return ret;
	}			

	/** 
	 * \brief PedidosCozinhaPronto - ver WebService
	 */
	public boolean PedidosCozinhaPronto(String numeroPedido, String dataPedido, String disponivel, int nrHistCopa, String zonaConfig) {
		// Sends the order number, date, disponivel, nrhistcopa and zonaconfig to
		// PedidosCozinhaPronto. Returns true unless the reply starts with "exp_" or the call
		// throws. It posts to the constructor's address while still sending MainMod's SQL
		// settings.
		lastErrorMsg = "";
    	
    	// The constructor's address, not MainMod.WS_ServerAddress, so an instance built with a
    	// different address sends this update elsewhere.
    	String serveraddress = m_serveraddress;
        String NAMESPACE = "http://pt.elsif.verba/verbapadservice";
        String METHOD_NAME = "PedidosCozinhaPronto";
        String SOAP_ACTION = "http://pt.elsif.verba/verbapadservice/IVerbaPadService/" + METHOD_NAME;
        String URL = serveraddress;

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

    	PropertyInfo _sqlServer = new PropertyInfo();
        _sqlServer.setName("sqlServer");
        _sqlServer.setValue(MainMod.WS_SQLServer);
        request.addProperty(_sqlServer);
        PropertyInfo _dbName = new PropertyInfo();
        _dbName.setName("dbName");
        _dbName.setValue(MainMod.WS_SQLDataBase);
        request.addProperty(_dbName);
        PropertyInfo _uid = new PropertyInfo();
        _uid.setName("uid");
        _uid.setValue(MainMod.WS_SQLLogin);
        request.addProperty(_uid);
        PropertyInfo _pwd = new PropertyInfo();
        _pwd.setName("pwd");
        _pwd.setValue(MainMod.WS_SQLPwd);
        request.addProperty(_pwd);
        
        PropertyInfo _numeropedido = new PropertyInfo();
        _numeropedido.setName("numeropedido");
        _numeropedido.setValue(numeroPedido);
        request.addProperty(_numeropedido);
        PropertyInfo _datapedido = new PropertyInfo();
        _datapedido.setName("datapedido");
        _datapedido.setValue(dataPedido);
        request.addProperty(_datapedido);
        PropertyInfo _disponivel = new PropertyInfo();
        _disponivel.setName("disponivel");
        _disponivel.setValue(disponivel);
        request.addProperty(_disponivel);
        PropertyInfo _nrHistCopa = new PropertyInfo();
        _nrHistCopa.setName("nrhistcopa");
        // The only integer property in this request; the other order values are passed as strings
        // exactly as the caller formatted them.
        _nrHistCopa.setValue(nrHistCopa);
        request.addProperty(_nrHistCopa);
        PropertyInfo _zonaConfig = new PropertyInfo();
        _zonaConfig.setName("zonaconfig");
        _zonaConfig.setValue(zonaConfig);
        request.addProperty(_zonaConfig);
        
        System.setProperty("http.keepAlive", "false");
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);
        final HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, 600000); //10 minutos de toleranca
        
        try {
        	androidHttpTransport.call(SOAP_ACTION, envelope);
            Object resSoap = envelope.getResponse();
            String ret_text = resSoap.toString();
            if (ret_text.toLowerCase().startsWith("exp_")) {
            	lastErrorMsg = ret_text.substring(4);
            	return false;
            }
        }
        catch (ConnectException e) {
        	lastErrorMsg = EXECEPTION_CONNECT_MSG;
        	return false;
        }		
        catch (Exception exception) {
        	lastErrorMsg =  exception.getMessage();
        	return false;
    	}        
        // Any reply without the prefix, including an empty one, counts as success.
        return true;
	}			
	

	/** 
	 * \brief CheckPedidosProntos - ver WebService
	 */
	public boolean CheckPedidosProntos(String utilizador) {
		// Returns true when the reply, parsed by Funcoes.int_dr, is greater than zero: "3" gives
		// true and "0" gives false. "exp_" replies and exceptions give false, with the
		// prefix-stripped reason in lastErrorMsg.
		lastErrorMsg = "";
    	int ret = 0;
    	
    	String serveraddress = m_serveraddress;
        String NAMESPACE = "http://pt.elsif.verba/verbapadservice";
        String METHOD_NAME = "CheckPedidosProntos";
        String SOAP_ACTION = "http://pt.elsif.verba/verbapadservice/IVerbaPadService/" + METHOD_NAME;
        String URL = serveraddress;

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

    	PropertyInfo _sqlServer = new PropertyInfo();
        _sqlServer.setName("sqlServer");
        _sqlServer.setValue(MainMod.WS_SQLServer);
        request.addProperty(_sqlServer);
        PropertyInfo _dbName = new PropertyInfo();
        _dbName.setName("dbName");
        _dbName.setValue(MainMod.WS_SQLDataBase);
        request.addProperty(_dbName);
        PropertyInfo _uid = new PropertyInfo();
        _uid.setName("uid");
        _uid.setValue(MainMod.WS_SQLLogin);
        request.addProperty(_uid);
        PropertyInfo _pwd = new PropertyInfo();
        _pwd.setName("pwd");
        _pwd.setValue(MainMod.WS_SQLPwd);
        request.addProperty(_pwd);
        
        PropertyInfo _utilizador = new PropertyInfo();
        _utilizador.setName("utilizador");
        _utilizador.setValue(utilizador);
        request.addProperty(_utilizador);
        
        System.setProperty("http.keepAlive", "false");
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);
        final HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, 600000); //10 minutos de toleranca
        
        try {
        	androidHttpTransport.call(SOAP_ACTION, envelope);
            Object resSoap = envelope.getResponse();
            String ret_text = resSoap.toString();
            if (ret_text.toLowerCase().startsWith("exp_")) {
            	lastErrorMsg = ret_text.substring(4);
            	return false;
            }
            else ret = Funcoes.int_dr(ret_text);
        }
        catch (ConnectException e) {
        	lastErrorMsg = EXECEPTION_CONNECT_MSG;
        	return false;
        }		
        catch (Exception exception) {
        	lastErrorMsg =  exception.getMessage();
        	return false;
    	}        

        // A negative count is also false, and a "0" reply is false with lastErrorMsg empty, which
        // is how callers tell it from a failure.
        if (ret > 0) return true;
        else return false;
	}			
	
	
	/** 
	 * \brief PodeEliminarLinha - ver WebService
	 */
	public boolean PodeEliminarLinha(String id) {
		// Same numeric contract as CheckPedidosProntos, applied to line id: a positive reply means
		// true. A "0" reply returns false with lastErrorMsg empty, while failures return false
		// with a reason.
		lastErrorMsg = "";
    	int ret = 0;
    	
    	// Uses the constructor's address, like the other two order-status calls above.
    	String serveraddress = m_serveraddress;
        String NAMESPACE = "http://pt.elsif.verba/verbapadservice";
        String METHOD_NAME = "PodeEliminarLinha";
        String SOAP_ACTION = "http://pt.elsif.verba/verbapadservice/IVerbaPadService/" + METHOD_NAME;
        String URL = serveraddress;

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

    	PropertyInfo _sqlServer = new PropertyInfo();
        _sqlServer.setName("sqlServer");
        _sqlServer.setValue(MainMod.WS_SQLServer);
        request.addProperty(_sqlServer);
        PropertyInfo _dbName = new PropertyInfo();
        _dbName.setName("dbName");
        _dbName.setValue(MainMod.WS_SQLDataBase);
        request.addProperty(_dbName);
        PropertyInfo _uid = new PropertyInfo();
        _uid.setName("uid");
        _uid.setValue(MainMod.WS_SQLLogin);
        request.addProperty(_uid);
        PropertyInfo _pwd = new PropertyInfo();
        _pwd.setName("pwd");
        _pwd.setValue(MainMod.WS_SQLPwd);
        request.addProperty(_pwd);
        
        PropertyInfo _valor = new PropertyInfo();
        _valor.setName("id");
        _valor.setValue(id);
        request.addProperty(_valor);
        
        System.setProperty("http.keepAlive", "false");
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);
        final HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, 600000); //10 minutos de toleranca
        
        try {
        	androidHttpTransport.call(SOAP_ACTION, envelope);
            Object resSoap = envelope.getResponse();
            String ret_text = resSoap.toString();
            if (ret_text.toLowerCase().startsWith("exp_")) {
            	lastErrorMsg = ret_text.substring(4);
            	return false;
            }
            else ret = Funcoes.int_dr(ret_text);
        }
        catch (ConnectException e) {
        	lastErrorMsg = EXECEPTION_CONNECT_MSG;
        	return false;
        }		
        catch (Exception exception) {
        	lastErrorMsg =  exception.getMessage();
        	return false;
    	}        

        if (ret > 0) return true;
        else return false;
	}			
	
	
	/**
	 * Shown in place of a ConnectException's own text. In Portuguese it asks the user to check the
	 * server connection parameters and that the import service is available. Every catch refers to
	 * the constant by this spelling.
	 */
	protected static final String EXECEPTION_CONNECT_MSG = "Verifique os parâmetros de Ligação ao servidor e se o mesmo tem o serviço de importação disponível."; 
}
