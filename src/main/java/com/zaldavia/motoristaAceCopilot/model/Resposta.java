package com.zaldavia.motoristaAceCopilot.model;

/**
 * A server's answer to a request: status 0 is success, mensagem tells why it failed, and the
 * "retorno" pair carries what was asked for (the driver's user id and name).
 */
public class Resposta {
	private int status;
	private String mensagem;
	private int valor;
	private int idRetorno;
	private String nmRetorno;

	public Resposta(int status, String mensagem, int valor) {
		super();
		this.status = status;
		this.mensagem = mensagem;
		this.valor = valor;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getMensagem() {
		return mensagem;
	}

	public void setMensagem(String mensagem) {
		this.mensagem = mensagem;
	}

	public void setValor(int valor) {
		this.valor = valor;
	}

	public void setRetorno(int idRetorno, String nmRetorno) {
		this.idRetorno = idRetorno;
		this.nmRetorno = nmRetorno;
	}

	public String getNmRetorno() {
		return nmRetorno;
	}
}
