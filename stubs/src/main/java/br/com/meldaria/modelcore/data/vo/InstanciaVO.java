// Stand-in for the host: an instance of the data dictionary. Here every entity of the
// dictionary is its own instance, so the name of the instance is the name of its entity.
package br.com.meldaria.modelcore.data.vo;

public class InstanciaVO {

	private final String nome;

	public InstanciaVO(String nome) {
		this.nome = nome;
	}

	public String getNome() {
		return nome;
	}
}
