# Installs Hyper-V for Fentatra. Run in PowerShell as Administrator, then restart Windows.
Enable-WindowsOptionalFeature -Online -FeatureName Microsoft-Hyper-V -All
Write-Host "Hyper-V is installed. Restart Windows, then run Fentatra again."
