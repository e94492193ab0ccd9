/*
 * Validates setup attributes by their TIPO before insert and update. Type "R" needs
 * NOMEINSTANCIAREF to name an existing instance whose entity has a single numeric primary key.
 * Type "L" needs ITENSLISTA to be a non-empty list, either of plain values or wholly of key=value
 * lines. Inserts always validate the current type, while updates revalidate only when the relevant
 * field or TIPO itself changes. Any other type passes unchecked.
 */
package br.com.meldaria.mgeprod.dwfdata.listeners;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.data.vo.InstanciaVO;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.metadata.FieldMetadata;
import br.com.meldaria.modelcore.util.ControleUtils;

import java.util.List;

public class AtributoDeSetupListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO atributoVO = (DynamicVO) event.getVo();
		String itensLista = atributoVO.asString("ITENSLISTA");
		String instanciaRef = atributoVO.asString("NOMEINSTANCIAREF");
		String tipo = atributoVO.asString("TIPO");
		// valida lista
		if (tipo.equals("R")) {
			validaPKInstanciaReferencia(instanciaRef);
		} else if (tipo.equals("L")) {
			if (!validaListaChaveValor(itensLista)) {
				throw new Exception("Parâmetro \"Lista\" do \"Atributo de Setup\" é inválido. Informar lista com todos os valores do tipo <Chave=Valor> ou simplesmente <Valor>.");
			}
		}
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO atributoVO = (DynamicVO) event.getVo();
		String tipo = atributoVO.asString("TIPO");
		// valida lista
		if (tipo.equals("L")) {
			// Checking TIPO as well means that switching an attribute to "L" revalidates an
			// unchanged list.
			if (event.getModifingFields().isModifing("ITENSLISTA") || event.getModifingFields().isModifing("TIPO")) {
				String itensLista = atributoVO.asString("ITENSLISTA");
				if (!validaListaChaveValor(itensLista)) {
					throw new Exception("Parâmetro \"Lista\" do \"Atributo de Setup\" é inválido. Informar lista com todos os valores do tipo <Chave=Valor> ou simplesmente <Valor>.");
				}
			}
		} else if (tipo.equals("R")) {
			if (event.getModifingFields().isModifing("NOMEINSTANCIAREF") || event.getModifingFields().isModifing("TIPO")) {
				String instanciaRef = atributoVO.asString("NOMEINSTANCIAREF");
				validaPKInstanciaReferencia(instanciaRef);
			}
		}
	}

	/**
	 * Null or empty names fail before any lookup. Otherwise the name is resolved to an instance,
	 * the field metadata of its entity is read, and the primary key fields are walked. A second
	 * key field raises the composite-key error, and a key whose user type is not "I" raises the
	 * non-numeric error.
	 */
	private void validaPKInstanciaReferencia(String nomeInstancia) throws Exception {
		if (nomeInstancia == null || nomeInstancia.isEmpty()) {
			throw new Exception("É necessário informar uma Instância de Referência para esse tipo de Atributo de Setup.");
		} else {
			InstanciaVO instVO = ControleUtils.getInstanciaPorNome(nomeInstancia);
			if (instVO == null) {
				throw new Exception("Instância de Referência inválida.");
			}
			String entityName = instVO.getNome();
			List<FieldMetadata> metadata = DataDictionaryUtils.getFieldsMetadata(entityName);
			boolean foundPrimaryKey = false;
			for (FieldMetadata fieldMetadata : metadata) {
				if (fieldMetadata.isPrimaryKey()) {
					if (foundPrimaryKey) {
						throw new Exception("Instância de Referência deve possuir uma PK simples e numérica. A instância selecionada possui PK composta.");
					} else {
						String userType = fieldMetadata.getUserType();
						if (!(userType.equals("I"))) {
							throw new Exception("Instância de Referência deve possuir uma PK simples e numérica. A instância selecionada possui PK não numérica.");
						}
						foundPrimaryKey = true;
					}
				}
			}
		}
	}

	/**
	 * Returns false for null or empty input. Text without any "=" counts as plain values and
	 * passes, e.g. "A\nB". Once any "=" appears, each line split on "\n" must hold exactly one key
	 * and one value, both non-empty.
	 */
	private boolean validaListaChaveValor(String lista) throws Exception {
		if(lista == null || lista.isEmpty()){
			return false;
		} else {
			if (lista.contains("=")) {
				String itens[] = lista.split("\n");

				for (int i = 0; i < itens.length; i++) {
					// verifica se cada item possui um sinal de "="
					if (!itens[i].contains("="))
						return false;
					// String.split drops trailing empty pieces. So "a=" gives one piece and fails,
					// "=b" gives an empty key and fails, and "a=b=c" gives three pieces and fails,
					// while "a=1\nb=2" passes.
					String params[] = itens[i].split("=");
					if (params.length != 2) {
						return false;
					} else {
						if (params[0].length() == 0 || params[1].length() == 0) {
							return false;
						}
					}
				}
			}
		}
		return true;
	}

}
