/*
 * Holds ten values passed once to the constructor and read back through matching getters; with no
 * setters, an instance never changes after construction, and strings are stored as given, null
 * included.
 */
package com.zaldavia.motoristaAceCopilot.model;

public class IDAparelho {
	private int idSubsNextel;
	private int idEmpresa;
	private int idUsuario;
	private int nivel;
	private String matricula;
	private String token;
	private int stsRadio;
	private int senhaMaster;
	private String msgSrv;
	private String srvLinux;

	/**
	 * Arguments are positional and several int parameters sit side by side, so swapping idEmpresa
	 * and idUsuario, for example, still compiles and silently stores the wrong values.
	 */
	public IDAparelho(int idSubsNextel, int idEmpresa, int idUsuario,
			int nivel, String matricula, String token, int stsRadio,
			int senhaMaster, String msgSrv, String srvLinux) {
		super();
		this.idSubsNextel = idSubsNextel;
		this.idEmpresa = idEmpresa;
		this.idUsuario = idUsuario;
		this.nivel = nivel;
		this.matricula = matricula;
		this.token = token;
		this.stsRadio = stsRadio;
		this.senhaMaster = senhaMaster;
		this.msgSrv = msgSrv;
		this.srvLinux = srvLinux;
	}
	
	public int getIdSubsNextel() {
		return idSubsNextel;
	}
	
	public int getIdEmpresa() {
		return idEmpresa;
	}

	public int getIdUsuario() {
		return idUsuario;
	}

	public int getNivel() {
		return nivel;
	}

	public String getMatricula() {
		return matricula;
	}

	public String getToken() {
		return token;
	}

	public int getStsRadio() {
		return stsRadio;
	}

	public int getSenhaMaster() {
		return senhaMaster;
	}

	public String getMsgSrv() {
		return msgSrv;
	}

	public String getSrvLinux() {
		return srvLinux;
	}

}
