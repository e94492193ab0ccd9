// Stand-in for the host's commercial core: the rule bus of a note operation. It carries the saved
// header state and what the operation produced for the caller: messages, releases it asks for and
// print requests (<impressao NUNOTA=".." IMPRESSORA=".."/>). build() loads a rule set from an XML
// resource beside a class (<regras>...</regras>); the stand-in runs no pluggable rules (notes are
// saved and confirmed by CACHelper and ConfirmacaoNotaHelper), so the set is only read and checked.
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.vo.PrePersistEntityState;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class BarramentoRegra {
	private PrePersistEntityState state;
	private final Collection<String> mensagens = new ArrayList<String>();
	private final Collection<LiberacaoSolicitada> liberacoes = new ArrayList<LiberacaoSolicitada>();
	private final Collection<Element> impressoes = new ArrayList<Element>();

	/** A bus for an operation that saved the given state (may be null). */
	public BarramentoRegra(PrePersistEntityState state) {
		this.state = state;
	}

	/** Loads the rule set resource found beside the class; a missing resource fails. */
	public static BarramentoRegra build(Class<?> cls, String recurso, AuthenticationInfo auth) throws Exception {
		BarramentoRegra b = new BarramentoRegra(null);
		try (InputStream in = cls.getResourceAsStream(recurso)) {
			if (in == null) {
				throw new Exception("Regras '" + recurso + "' não encontradas junto a " + cls.getName() + ".");
			}
			if (!"regras".equals(new SAXBuilder().build(in).getRootElement().getName())) {
				throw new Exception("Regras '" + recurso + "' inválidas.");
			}
		}
		return b;
	}

	public PrePersistEntityState getState() {
		return state;
	}

	public Collection<String> getMensagens() {
		return mensagens;
	}

	public Collection<LiberacaoSolicitada> getLiberacoesSolicitadas() {
		return liberacoes;
	}

	public Collection<Element> getImpressoesSolicitadas() {
		return impressoes;
	}

	/** What several note operations produced, gathered for one answer (CACHelper.montaResultado). */
	public static class DadosBarramento {
		private final Collection<String> mensagens = new ArrayList<String>();
		private final Collection<LiberacaoSolicitada> liberacoes = new ArrayList<LiberacaoSolicitada>();
		private final Collection<Element> impressoes = new ArrayList<Element>();
		private final Collection<EntityPrimaryKey> pks = new ArrayList<EntityPrimaryKey>();

		public void addMensagem(Collection<String> msgs) {
			mensagens.addAll(msgs);
		}

		public void addImpressaoSolicitada(Collection<Element> imps) {
			impressoes.addAll(imps);
		}

		public void addPKEnvolvida(EntityPrimaryKey pk) {
			if (pk != null && !pks.contains(pk)) {
				pks.add(pk);
			}
		}

		public Collection<String> getMensagens() {
			return mensagens;
		}

		/** The live collection: callers add to it. */
		public Collection<LiberacaoSolicitada> getLiberacoesSolicitadas() {
			return liberacoes;
		}

		public Collection<Element> getImpressoesSolicitadas() {
			return impressoes;
		}

		public Collection<EntityPrimaryKey> getPKsEnvolvidas() {
			return pks;
		}
	}
}
