/*
 * Read-only view of an item's MPS settings: several boolean flags plus the demand type and
 * minimum-stock handling, given as enums from this package.
 */
package br.com.meldaria.mgeprod.model.mps.config;

public interface ConfiguracaoItemMPS {
    public boolean getMrpParaDoisPeriodos();

    public TipoDemanda getTipoDemanda();

    public TipoUsoEstoqueMinimo getUsoEstoqueMinimo();

    public boolean getConsiderarEstoqueDeOutrosPlanos();

    public boolean getConsideraQtdAdicional();

    public boolean getConsideraAjusteDemanda();
}
