/*
 * Keeps a LancamentoOP entirely in memory. Items get SEQOP numbers from a local counter and go
 * into the inherited processos map. persistirProcesso does nothing, and persistir and excluir
 * always throw. A flag lets callers switch off the superclass lot-size adjustment in
 * getTamloteAjustado.
 */
package br.com.meldaria.mgeprod.model.lancamento;

import br.com.meldaria.jape.dao.JdbcWrapper;

import java.math.BigDecimal;

public class LancamentoOPNaoPersistente
  extends LancamentoOP
{
  /**
   * Next SEQOP to hand out. It starts at zero, so the first inserted item gets 0 and the second
   * gets 1.
   */
  private BigDecimal proximoSeqop = BigDecimal.ZERO;
  private boolean ajustarTamanhoLoteMinMultiplo = true;

  protected BigDecimal getTamloteAjustado(BigDecimal idproc, BigDecimal codprod, String controle, BigDecimal tamlote, BigDecimal codPlp)
    throws Exception
  {
    // With the flag false the requested tamlote is returned unchanged; the flag defaults to true.
    if (this.ajustarTamanhoLoteMinMultiplo) {
      return super.getTamloteAjustado(idproc, codprod, controle, tamlote, codPlp);
    }
    return tamlote;
  }
  
  public LancamentoOPNaoPersistente(JdbcWrapper jdbc)
  {
    super(jdbc);
  }
  
  public boolean getAjustarTamanhoLoteMinMultiplo()
  {
    return this.ajustarTamanhoLoteMinMultiplo;
  }
  
  public void setAjustarTamanhoLoteMinMultiplo(boolean ajustarTamanhoLoteMinMultiplo)
  {
    this.ajustarTamanhoLoteMinMultiplo = ajustarTamanhoLoteMinMultiplo;
  }

  
  protected void persistirProcesso(ItemLancamentoOPBean novoProcesso)
    throws Exception
  {}
  
  public BigDecimal persistir()
    throws Exception
  {
    throw new Exception("Impossível persistir lançamento não persistente.");
  }
  
  public void excluir()
    throws Exception
  {
    throw new Exception("Impossível excluir lançamento não persistente.");
  }
  
  /**
   * Synchronized so that two concurrent inserts cannot both read the same value before the
   * increment.
   */
  private synchronized BigDecimal getNextSeqop()
  {
    BigDecimal seqop = this.proximoSeqop;
    this.proximoSeqop = this.proximoSeqop.add(BigDecimal.ONE);
    return seqop;
  }
  
  protected BigDecimal inserirItemLancamento(ItemLancamentoOPBean item)
    throws Exception
  {
    // Any seqop already on the item is overwritten, and the map key is the newly assigned value.
    item.setSeqop(getNextSeqop());
    this.processos.put(item.getSeqop(), item);
    return item.getSeqop();
  }
  
  public void removerProduto(ProdutoLancamentoOPBean produtoAcabado, boolean removerPis)
    throws ItemLancamentoNaoEncontradoException
  {
    // Delegates to the inherited overload, using the product's getControle, which yields
    // getControleOrEmpty.
    removerProduto(produtoAcabado.getSeqop(), produtoAcabado.getCodprod(), produtoAcabado.getControle(), removerPis);
  }
}
