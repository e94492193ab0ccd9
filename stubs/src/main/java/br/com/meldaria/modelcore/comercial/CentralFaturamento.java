// Stand-in for the host's commercial core: the invoicing centre. Here it only anchors its rule
// resources (regrasConfirmacaoSilenciosa.xml sits beside it) for BarramentoRegra.build; invoicing
// itself is left out.
package br.com.meldaria.modelcore.comercial;

public class CentralFaturamento {
}
